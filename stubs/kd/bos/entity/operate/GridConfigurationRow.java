// Stand-in for the platform (absent here): a user's column setting of a grid (key, hidden, child columns).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class GridConfigurationRow {

    private String fieldKey;
    private boolean hide;
    private final List<GridConfigurationRow> children = new ArrayList<>();

    public GridConfigurationRow() {
    }

    public GridConfigurationRow(String fieldKey, boolean hide) {
        this.fieldKey = fieldKey;
        this.hide = hide;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public List<GridConfigurationRow> getChildren() {
        return children;
    }
}
