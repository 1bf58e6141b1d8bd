// Stand-in for the platform (absent here): the display text of a flexible field's value.
package kd.bos.form.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {

    /** The row's value of the field: a referenced value set shows its name (else number), a plain value itself. */
    public static Object getReportDisplayValue(DynamicObject rowData, FlexProp prop) {
        Object value = rowData.get(prop.getName());
        if (value instanceof DynamicObject) {
            DynamicObject set = (DynamicObject) value;
            return set.getString("name") != null ? set.getString("name") : set.getString("number");
        }
        return value;
    }
}
