// Stand-in for the platform (absent here): the decimal places each number column is shown with.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class NumberFormatProvider {

    private final Map<String, Integer> scales = new HashMap<>();

    public void setScale(String fieldKey, int scale) {
        scales.put(fieldKey, scale);
    }

    /** The decimal places of the column, or -1 when none was set. */
    public int getScale(String fieldKey) {
        return scales.getOrDefault(fieldKey, -1);
    }
}
