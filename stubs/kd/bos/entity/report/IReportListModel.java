// Stand-in for the platform (absent here): the model of a report list (its columns and query parameters).
package kd.bos.entity.report;

import java.util.List;

public interface IReportListModel {

    List<AbstractReportColumn> getColumns();

    ReportQueryParam getReportQueryParam();

    Object getOtherQueryParam();
}
