// Stand-in for the platform (absent here): an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    public IntegerProp(String name) {
        super(name, Integer.class);
    }

    protected IntegerProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
