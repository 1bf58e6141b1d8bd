/*
 * Opens the modal form bos_printsetting over the view the operation runs on, passing that view's
 * entity type id under the settings plugin's form-id key. It returns an empty OperationResult as
 * soon as the form is shown, without waiting for the user.
 */
package kd.bos.form.operate.printop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.print.PrintSettingPlugin;
import kd.bos.print.matchtpl.TplMatcherUtil;

/**
 * 打印设置
 * Opens the user's print settings for the entity of the view the operation runs on.
 */
public class PrintSetting extends DefaultDynamicFormOperate {

    private static final String FORM_PRINTSETTING = "bos_printsetting";

    @Override
    protected OperationResult invokeOperation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_PRINTSETTING);
        showParameter.setCustomParam(PrintSettingPlugin.KEY_FORMID, TplMatcherUtil.getEntityTypeId(this.getView()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
        return new OperationResult();
    }
}
