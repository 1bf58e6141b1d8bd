// Stand-in for the platform (absent here): user base types from stored "bos_user" rows (field "basetype").
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class IUserServiceImpl implements IUserService {

    /** Base type by user id; users without a row or a base type are left out. */
    @Override
    public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> types = new HashMap<>();
        for (DynamicObject user : DataStore.rows("bos_user")) {
            for (Long id : userIds) {
                if (String.valueOf(id).equals(String.valueOf(user.getPkValue())) && user.get("basetype") != null) {
                    types.put(id, user.getInt("basetype"));
                }
            }
        }
        return types;
    }
}
