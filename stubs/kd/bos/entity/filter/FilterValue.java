// Stand-in for the platform (absent here): one value of a filter row (JSON bean).
package kd.bos.entity.filter;

public class FilterValue {

    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
