// Stand-in for the platform (absent here): a long integer field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
        setPropertyType(Long.class);
    }

    public BigIntProp(String name) {
        super(name, Long.class);
    }
}
