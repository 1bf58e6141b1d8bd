// Stand-in for the platform (absent here): a field offered by a filter grid, described as a column map.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.TimeProp;

public class FilterField {

    private final String fieldName;
    private final IDataEntityProperty property;

    public FilterField(String fieldName, IDataEntityProperty property) {
        this.fieldName = fieldName;
        this.property = property;
    }

    /** {fieldName, caption, type, entityId (referenced entity of basic data fields)}. */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new HashMap<>(8);
        column.put("fieldName", fieldName);
        String caption = property instanceof FieldProp && ((FieldProp) property).getDisplayName() != null
                ? ((FieldProp) property).getDisplayName().getLocaleValue() : property.getName();
        column.put("caption", caption);
        column.put("type", typeOf(property));
        if (property instanceof BasedataProp) {
            column.put("entityId", ((BasedataProp) property).getBaseEntityId());
        }
        return column;
    }

    static String typeOf(IDataEntityProperty property) {
        if (property instanceof TimeProp) {
            return "time";
        } else if (property instanceof DateProp) {
            return "date";
        } else if (property instanceof DateTimeProp) {
            return "datetime";
        } else if (property instanceof DecimalProp) {
            return "decimal";
        } else if (property instanceof IntegerProp || property instanceof BigIntProp) {
            return "integer";
        } else if (property instanceof BooleanProp) {
            return "boolean";
        } else if (property instanceof ComboProp) {
            return "combo";
        } else if (property instanceof BasedataProp) {
            return "basedata";
        }
        return "text";
    }
}
