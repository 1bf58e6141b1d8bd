/*
 * Pages rows out of a report list model for printing, one batch per getData call while hasNext is
 * true. With a null selection every row is returned in order. With a selection list, only selected
 * rows are kept, and each matched row number is removed from the caller's list, so hasNext turns
 * false once all are consumed. getData and its recursive helper share startIndex, the 0-based
 * position of the next unread row.
 */
package kd.bos.form.plugin.print;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.print.core.utils.PrintConst;
import kd.bos.report.AbstractReportListModel;

/**
 * 批量取数
 *
 */
public class ReportListBatchVisitor {

    private AbstractReportListModel listModel;
    private List<Integer> selectedRows;
    private int startIndex;
    private final int count;
    /**
     * Static but rewritten from PrintConst by every constructor, so the latest instance's setting
     * applies to all instances.
     */
    private static int MAX_BATCH_SIZE = 10000;
    // 限制打印输出的最大数
    private static final int MAX_EXPORT_SIZE = 10000000;

    public ReportListBatchVisitor(AbstractReportListModel listModel, List<Integer> selectedRows) {
        MAX_BATCH_SIZE = PrintConst.getReportBatchSize();
        this.listModel = listModel;
        // Row count is read once; rows added to the model later are not visited.
        this.count = listModel.getRowCount();
        this.selectedRows = selectedRows;
    }

    public boolean hasNext() {
        // 选中行数为0时屏蔽打印
        if (selectedRows != null && selectedRows.size() == 0) {
            return false;
        }
        return this.startIndex < count;
    }

    public DynamicObjectCollection getData() {
        // Once startIndex reaches MAX_EXPORT_SIZE, getData returns null instead of a batch.
        if (this.startIndex >= MAX_EXPORT_SIZE) {
            return null;
        }
        int remind = count - this.startIndex;
        int length = Math.min(remind, MAX_BATCH_SIZE);
        // 选中行
        if (selectedRows != null && selectedRows.size() > 0) {
            DynamicObjectCollection rowData = listModel.getRowData(this.startIndex, length);
            this.startIndex += length;
            DynamicObjectCollection newData = new DynamicObjectCollection();
            Iterator<Integer> iterator = selectedRows.iterator();
            while (iterator.hasNext()) {
                int selectedRow = iterator.next();
                // 选中行为全局行号，需减去本批起始位置再减一
                int selectedIndex = selectedRow - (this.startIndex - length) - 1;
                if (selectedIndex >= 0 && selectedIndex < rowData.size()) {
                    newData.add(rowData.get(selectedIndex));
                    iterator.remove();
                }
            }
            // A batch short of MAX_BATCH_SIZE selected rows is topped up by getBatchData.
            return getBatchData(newData);
        } else {
            DynamicObjectCollection rowData = listModel.getRowData(this.startIndex, length);
            this.startIndex += length;
            return rowData;
        }
    }

    /**
     * 如果取数（选中行）未达到最大批次则需要递归求最大批次
     * 
     * @param rowData 选中行数据（未达到最大批次）
     * @return 打印主数据
     */
    private DynamicObjectCollection getBatchData(DynamicObjectCollection rowData) {
        int size = rowData.size();
        // 为应对因过滤和展开带来取数减少
        if (size < MAX_BATCH_SIZE && hasNext()) {
            // 跳过不含选中行的区间，从下一个选中行开始取数
            this.startIndex = Math.min(count,
                selectedRows.stream().filter(r -> r > this.startIndex).mapToInt(r -> r - 1).min().orElse(count));
            int remind = count - this.startIndex;
            int length = Math.min(remind, MAX_BATCH_SIZE - size);
            DynamicObjectCollection remindData = listModel.getRowData(this.startIndex, length);
            Iterator<Integer> iterator = selectedRows.iterator();
            while (iterator.hasNext()) {
                int selectedRow = iterator.next();
                // 此处计算选中行的位置应重新计算，startIndex+1为本次调取listModel数据的实际起始位置；定位到当前索引-this.startIndex-1即为需要取的数据
                int selectedIndex = selectedRow - this.startIndex - 1;
                if (selectedIndex >= 0 && selectedIndex < remindData.size()) {
                    rowData.add(remindData.get(selectedIndex));
                    iterator.remove();
                }
            }
            this.startIndex += length;
            return getBatchData(rowData);
        }
        return rowData;
    }

}
