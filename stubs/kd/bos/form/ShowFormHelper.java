// Stand-in for the platform (absent here): helpers about shown forms.
package kd.bos.form;

import kd.bos.dataentity.utils.StringUtils;

public class ShowFormHelper {

    /** The business app of the form: its app id, else the service app it runs in. */
    public static String getBizAppId(FormShowParameter parameter) {
        return StringUtils.isNotBlank(parameter.getAppId()) ? parameter.getAppId() : parameter.getServiceAppId();
    }
}
