// Stand-in for the platform (absent here): a unit price field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {

    public PriceProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    public PriceProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
