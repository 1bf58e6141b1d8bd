// Stand-in for the platform (absent here): a dynamic form shown on a mobile device.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {

    public MobileFormView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
