// Stand-in for the platform (absent here): the rows of a report list, read by index ranges.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractReportListModel {

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows == null ? new DynamicObjectCollection() : rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Rows from start (0-based), at most length of them. */
    public DynamicObjectCollection getRowData(int start, int length) {
        DynamicObjectCollection data = new DynamicObjectCollection();
        int end = Math.min(rows.size(), start + Math.max(length, 0));
        for (int i = Math.max(start, 0); i < end; i++) {
            data.add(rows.get(i));
        }
        return data;
    }
}
