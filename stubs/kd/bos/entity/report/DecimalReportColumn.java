// Stand-in for the platform (absent here): a report column of decimal numbers.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    public DecimalReportColumn() {
    }

    public DecimalReportColumn(String fieldKey) {
        super(fieldKey);
    }
}
