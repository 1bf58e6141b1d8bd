// Stand-in for the platform (absent here): reads a bill's print condition from stored rows of "bos_printcondition".
package kd.bos.print.business.scheme.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class PrintConditionDao {
    static final String ENTITY = "bos_printcondition";

    /**
     * The row whose "billformid" is the bill: {priority, batchSelectTpl, complexSetting (JSON list of
     * condition rows)}, or an empty map when the bill has none.
     */
    public static Map<String, Object> getPrintConditionByBillNumber(String billNumber) {
        Map<String, Object> condition = new HashMap<>(4);
        for (DynamicObject row : DataStore.rows(ENTITY)) {
            if (billNumber != null && billNumber.equalsIgnoreCase(row.getString("billformid"))) {
                condition.put("priority", row.getString("priority"));
                condition.put("batchSelectTpl", row.getString("batchselecttpl"));
                condition.put("complexSetting", row.getString("complexsetting"));
                break;
            }
        }
        return condition;
    }
}
