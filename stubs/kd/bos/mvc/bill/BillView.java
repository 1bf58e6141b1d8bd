// Stand-in for the platform (absent here): a bill view (one bill in its model).
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
