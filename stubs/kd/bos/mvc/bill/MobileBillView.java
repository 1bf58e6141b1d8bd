// Stand-in for the platform (absent here): a bill view on a mobile device.
package kd.bos.mvc.bill;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.IMobileView;

public class MobileBillView extends BillView implements IMobileView {

    public MobileBillView(MobileBillShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
