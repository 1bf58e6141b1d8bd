// Stand-in for the platform (absent here): the field counting how often a bill was printed.
package kd.bos.entity.property;

public class PrintCountProp extends IntegerProp {

    public enum PrintRecordModel {
        OPERATE
    }

    public PrintCountProp() {
    }

    public PrintCountProp(String name) {
        super(name, Integer.class);
    }
}
