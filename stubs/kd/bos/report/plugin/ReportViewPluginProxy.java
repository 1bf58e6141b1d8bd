// Stand-in for the platform (absent here): the plugin proxy of a report view (column events).
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.FormViewPluginProxy;

public class ReportViewPluginProxy extends FormViewPluginProxy {

    /** Report plugins could reshape the columns here; the stand-in has no report plugins, so they stay as built. */
    public void fireAfterCreateColumn(String listKey, List<AbstractReportColumn> columns,
        ReportQueryParam queryParam, Object otherParam) {
    }
}
