// Stand-in for the platform (absent here): a yes/no field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
