// Stand-in for the platform (absent here): the total of one list column; its text is the total.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {

    private final String fieldName;
    private final Object value;

    public SummaryResult(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
