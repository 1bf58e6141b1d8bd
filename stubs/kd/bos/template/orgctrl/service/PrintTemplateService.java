// Stand-in for the platform (absent here): templates of a form from stored "bos_manageprinttpl" rows.
package kd.bos.template.orgctrl.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.template.orgctrl.model.TemplateInfo;

/**
 * A row: billformid, printtplid, name, enable ("0" disabled), type ("B" new template), biztype ("1" biz type),
 * and for permissions an optional "userids" list (comma separated); a row without it is open to every user.
 */
public class PrintTemplateService {

    public List<TemplateInfo> getTemplates(String formId, boolean includeNew) {
        return getTemplates(formId, includeNew, true);
    }

    /** Enabled templates of the form in stored order; new ones only with includeNew, biz-type ones only with includeBizType. */
    public List<TemplateInfo> getTemplates(String formId, boolean includeNew, boolean includeBizType) {
        List<TemplateInfo> list = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_manageprinttpl", "printtplid,name,enable,type,biztype",
            new QFilter[] {new QFilter("billformid", "=", formId)})) {
            if ("0".equals(row.getString("enable")) || (!includeNew && "B".equals(row.getString("type")))
                || (!includeBizType && "1".equals(row.getString("biztype")))) {
                continue;
            }
            list.add(new TemplateInfo(row.getString("printtplid_id"), row.getString("name"), row.getString("biztype")));
        }
        return list;
    }

    public Map<String, String> getUserPermPrintTemplateMap(String formId, String appId) {
        return toMap(permitted(getTemplates(formId, true)), null);
    }

    public Map<String, String> getUserPermOldPrintTemplateMap(String formId, String appId) {
        return toMap(permitted(getTemplates(formId, false)), null);
    }

    /** Templates whose biz type is not "1", then those whose biz type is "1". */
    public Tuple<Map<String, String>, Map<String, String>> getUserPermPrintTemplateMap(String formId, String appId,
        boolean includeBizType) {
        List<TemplateInfo> templates = permitted(getTemplates(formId, true, includeBizType));
        return Tuple.create(toMap(templates, false), toMap(templates, true));
    }

    private static List<TemplateInfo> permitted(List<TemplateInfo> templates) {
        String userId = RequestContext.get().getUserId();
        List<TemplateInfo> list = new ArrayList<>();
        for (TemplateInfo info : templates) {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", "userids",
                new QFilter[] {new QFilter("printtplid", "=", info.getId())});
            String users = row == null ? null : row.getString("userids");
            if (users == null || users.trim().isEmpty() || (',' + users.replace(" ", "") + ',').contains(',' + userId + ',')) {
                list.add(info);
            }
        }
        return list;
    }

    private static Map<String, String> toMap(List<TemplateInfo> templates, Boolean bizType) {
        Map<String, String> map = new LinkedHashMap<>();
        for (TemplateInfo info : templates) {
            if (bizType == null || bizType == "1".equals(info.getBizType())) {
                map.put(info.getId(), info.getName());
            }
        }
        return map;
    }
}
