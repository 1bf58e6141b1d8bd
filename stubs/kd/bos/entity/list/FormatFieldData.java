// Stand-in for the platform (absent here): one cell of a list row, its raw value and its display form.
package kd.bos.entity.list;

public class FormatFieldData {

    private final Object fieldValue;
    private final Object fieldValueDesc;

    public FormatFieldData(Object fieldValue, Object fieldValueDesc) {
        this.fieldValue = fieldValue;
        this.fieldValueDesc = fieldValueDesc;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public Object getFieldValueDesc() {
        return fieldValueDesc;
    }
}
