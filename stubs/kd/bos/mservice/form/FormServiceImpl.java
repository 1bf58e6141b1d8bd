// Stand-in for the platform (absent here): app of a form, read from stored "bos_formmeta" rows (number, bizappid).
package kd.bos.mservice.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormServiceImpl implements FormService {

    @Override
    public String getAppId(String formId) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,bizappid",
            new QFilter[] {new QFilter("number", "=", formId)});
        return meta == null ? null : meta.getString("bizappid");
    }
}
