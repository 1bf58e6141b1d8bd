// Stand-in for the platform (absent here): single-org mode hides org columns; the stand-in runs with several orgs, so columns stay.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class SingleOrgContextHelper {

    public static void createReportSingleOrgContext(List<AbstractReportColumn> columns) {
    }
}
