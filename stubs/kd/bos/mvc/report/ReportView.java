// Stand-in for the platform (absent here): a report view holding its report grid ("reportlistap").
package kd.bos.mvc.report;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;

/**
 * The grid key yields a ReportList and other keys go to FormView; plugins use a report proxy.
 */
public class ReportView extends FormView implements IReportView {

    private static final String REPORT_LIST_KEY = "reportlistap";

    public ReportView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    @Override
    protected FormViewPluginProxy createPluginProxy() {
        return new ReportViewPluginProxy();
    }

    @Override
    protected Control createControl(String key) {
        if (REPORT_LIST_KEY.equals(key)) {
            return new ReportList();
        }
        return super.createControl(key);
    }

    public ReportList getReportList() {
        return getControl(REPORT_LIST_KEY);
    }
}
