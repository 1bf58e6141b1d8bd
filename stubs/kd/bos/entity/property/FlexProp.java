// Stand-in for the platform (absent here): a flexible field (id of its value set).
package kd.bos.entity.property;

public class FlexProp extends FieldProp {

    public FlexProp() {
        setPropertyType(Long.class);
    }

    public FlexProp(String name) {
        super(name, Long.class);
    }
}
