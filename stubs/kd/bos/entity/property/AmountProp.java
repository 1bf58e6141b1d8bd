// Stand-in for the platform (absent here): an amount field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    public AmountProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    public AmountProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
