// Stand-in for the platform (absent here): a report column of row actions (never exported).
package kd.bos.report;

import kd.bos.entity.report.ReportColumn;

public class ReportOperationColumn extends ReportColumn {
}
