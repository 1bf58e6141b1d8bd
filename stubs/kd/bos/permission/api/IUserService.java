// Stand-in for the platform (absent here): user service of the permission module.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

public interface IUserService {

    Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);
}
