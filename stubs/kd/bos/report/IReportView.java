// Stand-in for the platform (absent here): a report view.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
