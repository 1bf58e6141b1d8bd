// Stand-in for the platform (absent here): a date field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp() {
        setPropertyType(java.util.Date.class);
    }

    public DateProp(String name) {
        super(name, java.util.Date.class);
    }
}
