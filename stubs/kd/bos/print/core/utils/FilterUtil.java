// Stand-in for the platform (absent here): narrows filter columns to the header and the entry being filtered.
package kd.bos.print.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class FilterUtil {

    /** Keeps the columns of the header and of the entry filterEntityNumber; all when that is blank. */
    public static List<Map<String, Object>> hideFieldWhenDataLayOutFilter(String filterEntityNumber,
        MainEntityType entityType, List<Map<String, Object>> cols) {
        if (filterEntityNumber == null || filterEntityNumber.trim().isEmpty()) {
            return cols;
        }
        List<Map<String, Object>> kept = new ArrayList<>(cols.size());
        for (Map<String, Object> col : cols) {
            Object entityId = col.get("entityId");
            if (entityId == null || entityId.toString().isEmpty() || entityId.toString().equalsIgnoreCase(entityType.getName())
                || entityId.toString().equalsIgnoreCase(filterEntityNumber)) {
                kept.add(col);
            }
        }
        return kept;
    }
}
