// Stand-in for the platform (absent here): a decimal number field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }

    protected DecimalProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
