// Stand-in for the platform (absent here): user base types from stored "bos_user" rows (field "basetype").
package kd.bos.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class IUserServiceImpl implements IUserService {

    @Override
    public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> types = new HashMap<>();
        for (DynamicObject user : DataStore.rows("bos_user")) {
            long id = user.getLong("id");
            if (userIds.contains(id) && user.get("basetype") != null) {
                types.put(id, user.getInt("basetype"));
            }
        }
        return types;
    }
}
