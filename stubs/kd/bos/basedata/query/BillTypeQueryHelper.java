// Stand-in for the platform (absent here): lists the stored bill types (bos_billtype) of a bill form.
package kd.bos.basedata.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillTypeQueryHelper {

    /** The bill type rows whose "billformid" is the form, whole (they hold the fields asked for). */
    public static DynamicObjectCollection queryAllBillType(String formId, String selectFields) {
        QFilter filter = new QFilter("billformid", "=", formId);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : DataStore.rows("bos_billtype")) {
            if (filter.test(row)) {
                result.add(row);
            }
        }
        return result;
    }
}
