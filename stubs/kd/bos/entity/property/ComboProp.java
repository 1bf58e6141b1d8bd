// Stand-in for the platform (absent here): a drop-down field whose stored values have display names.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {

    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    /** Stand-in only: adds an item (stored value, display name). */
    public void addItem(String value, String name) {
        items.put(value, name);
    }

    /** The display name of the item stored as value, or null when there is none. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
