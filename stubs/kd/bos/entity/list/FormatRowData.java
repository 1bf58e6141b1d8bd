// Stand-in for the platform (absent here): the formatted cells of one list row, by field key.
package kd.bos.entity.list;

import java.util.HashMap;
import java.util.Map;

public class FormatRowData {

    private final Map<String, FormatFieldData> fields = new HashMap<>();

    public FormatFieldData get(String fieldKey) {
        return fields.get(fieldKey);
    }

    public void put(String fieldKey, FormatFieldData data) {
        fields.put(fieldKey, data);
    }
}
