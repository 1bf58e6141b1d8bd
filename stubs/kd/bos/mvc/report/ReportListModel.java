// Stand-in for the platform (absent here): a report list's model: its column tree, rows and query parameters.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.AbstractReportListModel;

/**
 * Null columns become an empty list; one fixed query parameter; no other query parameter.
 */
public class ReportListModel extends AbstractReportListModel implements IReportListModel {

    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final ReportQueryParam reportQueryParam = new ReportQueryParam();

    @Override
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns == null ? new ArrayList<>() : columns;
    }

    @Override
    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    @Override
    public Object getOtherQueryParam() {
        return null;
    }
}
