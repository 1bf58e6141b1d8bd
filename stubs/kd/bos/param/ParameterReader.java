// Stand-in for the platform (absent here): bill and user option parameters, read from stored rows.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.constant.UserParaType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterReader {

    /** The "bos_billparameter" row of the form (field "formid"), or null. */
    public static DynamicObject getBillParameter(String formId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billparameter", "*",
            new QFilter[] {new QFilter("formid", "=", formId)});
    }

    /** The "bos_userparameter" row of the user, form, parameter form, type and control, or null. */
    public static DynamicObject getUserOptionParameter(long userId, String formId, String paramFormId,
        UserParaType type, String ctrlKey) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_userparameter", "*",
            new QFilter[] {new QFilter("user", "=", userId), new QFilter("formid", "=", formId),
                new QFilter("paramformid", "=", paramFormId), new QFilter("paratype", "=", type.name()),
                new QFilter("ctrlkey", "=", ctrlKey)});
    }
}
