// Stand-in for the platform (absent here): how a mobile bill form is opened.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {
}
