// Stand-in for the platform (absent here): controls a form may not show, from stored "bos_formdisvisitctl" rows (formid, ctlkey).
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProductSettingServiceImpl implements ProductSettingService {

    @Override
    public List<String> getFormDisVistCtl(String formId) {
        List<String> ctrls = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_formdisvisitctl", "ctlkey",
            new QFilter[] {new QFilter("formid", "=", formId)})) {
            ctrls.add(row.getString("ctlkey"));
        }
        return ctrls;
    }
}
