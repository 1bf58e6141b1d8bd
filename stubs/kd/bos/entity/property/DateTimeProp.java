// Stand-in for the platform (absent here): a date and time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }

    protected DateTimeProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
