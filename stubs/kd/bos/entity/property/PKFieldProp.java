// Stand-in for the platform (absent here): the primary key field; its comparator tells an empty key.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    /** Compares a key value with the key's empty value (null, 0 or blank text). */
    public static class ValueComparator {

        public boolean compareValue(Object value) {
            if (value == null) {
                return true;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue() == 0L;
            }
            return value.toString().trim().isEmpty();
        }
    }

    private final ValueComparator valueComparator = new ValueComparator();

    public PKFieldProp() {
        setPropertyType(Long.class);
    }

    public PKFieldProp(String name) {
        super(name, Long.class);
    }

    public ValueComparator getValueComparator() {
        return valueComparator;
    }
}
