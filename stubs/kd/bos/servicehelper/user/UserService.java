// Stand-in for the platform (absent here): the user service handed to filter building (user facts from the store).
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

import kd.bos.permission.api.IUserServiceImpl;
import kd.bos.service.IUserService;

public class UserService implements IUserService {

    @Override
    public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        return new IUserServiceImpl().getUserBaseTypeByIds(userIds);
    }
}
