// Stand-in for the platform (absent here): a time of day field (seconds since midnight).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp() {
        setPropertyType(Integer.class);
    }

    public TimeProp(String name) {
        super(name, Integer.class);
    }
}
