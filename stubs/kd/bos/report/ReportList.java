// Stand-in for the platform (absent here): the report grid of a report view: its model, selection and user grid config.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.report.ReportListModel;

public class ReportList extends AbstractGrid {

    private final ReportListModel reportModel = new ReportListModel();
    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();
    private final ReportListProxy reportListProxy = new ReportListProxy();

    /** The grid configuration the user saved (hidden columns). */
    public static class ReportListProxy {

        private final List<GridConfigurationRow> userGridConfigRows = new ArrayList<>();

        public List<GridConfigurationRow> getUserGridConfigRows() {
            return userGridConfigRows;
        }
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    /** The data model of the report form. */
    public IDataModel getModel() {
        return getView().getModel();
    }

    /** Selected rows (1-based) of the grid. */
    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public ReportListProxy getReportListProxy() {
        return reportListProxy;
    }
}
