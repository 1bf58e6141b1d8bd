/*
 * Picks the print template id for a bill from the print settings and the bill type data passed to
 * the constructor. The maps are stored as given and only read here. findMatchedPrintTemplate sets
 * the priority: when isContainBillType is true, the bill type's template row in basesetting is
 * tried first. Next comes the bill type object's defprinttemplate number, resolved to an id. Last
 * comes the default template from the settings. Otherwise only that settings default is used. A
 * blank result means no template matched.
 */
package kd.bos.form.operate.printop;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class PrintTemplateMatcher {

    Map<String, Object> printSetting;
    /**
     * Bill type objects keyed by bill type id; they supply the defprinttemplate number.
     */
    Map<Long, DynamicObject> billTypeObjCache;
    /**
     * Maps each bill's primary key to its bill type id; both bill-type lookups depend on it.
     */
    Map<Object, Long> billidToBillTypeId;
    boolean isContainBillType;

    public PrintTemplateMatcher(Map<String, Object> printSetting, Map<Long, DynamicObject> billTypeObjCache,
        Map<Object, Long> billidToBillTypeId, boolean isContainBillType) {
        this.printSetting = printSetting;
        this.billidToBillTypeId = billidToBillTypeId;
        this.billTypeObjCache = billTypeObjCache;
        this.isContainBillType = isContainBillType;
    }

    /**
     * 获取单据类型中默认的模板
     */
    public String getTemplateByDefault(Object currentPKid) {

        String templateId = null;
        Long billTypeId = billidToBillTypeId.get(currentPKid);
        DynamicObject billTypeObj = billTypeObjCache.get(billTypeId);
        // A missing bill type object, or a number that resolves to no id, yields null; a blank
        // template number yields "". Callers test with isNotBlank, so both mean no match.
        if (billTypeObj != null) {
            // 默认打印模板
            String templateNumber = billTypeObj.getString("defprinttemplate");
            if (StringUtils.isBlank(templateNumber)) {
                return "";
            }
            String idByNumber = MetadataDao.getIdByNumber(templateNumber, MetaCategory.Form);
            if (StringUtils.isNotBlank(idByNumber)) {
                templateId = idByNumber;
            }
        }
        return templateId;
    }

    /**
     * 获取打印选项中的单据类型模板
     */
    public String getTemplateBySetting(Object currentPKid) {
        // A null setting or a missing basesetting list both mean no bill type template.
        if (printSetting == null) {
            return "";
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> billTypePrintControls =
            (List<Map<String, Object>>)printSetting.get("basesetting");
        if (billTypePrintControls == null) {
            return "";
        }
        for (Map<String, Object> billTypePrintControl : billTypePrintControls) {
            String billtypeid = (String)billTypePrintControl.get("billtypeid");
            String templateid = (String)billTypePrintControl.get("templateid");
            // A bill with no mapped bill type matches no row. Otherwise the Long is compared as
            // text, so a row billtypeid "1001" matches bill type 1001L; rows with a blank
            // templateid are ignored, and the first matching row wins.
            Long billtypeidInCache = billidToBillTypeId.get(currentPKid);
            if (billtypeidInCache != null && StringUtils.isNotBlank(templateid)) {
                if (Objects.equals(billtypeid, billtypeidInCache.toString())) {
                    return templateid;
                }
            }
        }
        return "";
    }

    /**
     * 获取默认的模板，打印选项指定的模板
     */
    public String getDefaultTemplateBySetting() {
        Object defaultTemplate = printSetting.get("template");
        Object defaultTemplateId = printSetting.get("templateid");
        Object selectTpl = printSetting.get("selecttpl");
        // A non-blank templateid is used as is. Otherwise the template number is resolved, falling
        // back to selecttpl. For example, blank templateid and template with selecttpl "A" give
        // the form id whose number is "A", or "" if nothing is found.
        if (StringUtils.isBlank(defaultTemplateId)) {
            if (StringUtils.isBlank(defaultTemplate)) {
                defaultTemplate = selectTpl;
            }
            if (StringUtils.isNotBlank(defaultTemplate)) {
                defaultTemplateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
            }
        }
        return StringUtils.isNotBlank(defaultTemplateId) ? defaultTemplateId.toString() : "";
    }

    /**
     * 按优选级获取模版，最多匹配到默认模版。
     * 若都为空，则客户端判断是否选择模板
     */
    public String findMatchedPrintTemplate(Object pkid) {
        String template = "";
        // 查询时是否包括单据类型
        if (isContainBillType) {
            //先单据类型模版
            template = getTemplateBySetting(pkid);
            // Each step stops at the first non-blank id, so a bill type template in the settings
            // overrides the bill type's own default.
            if (StringUtils.isNotBlank(template)) {
                return template;
            }
            //后单据类型默认模板
            template = getTemplateByDefault(pkid);
            if (StringUtils.isNotBlank(template)) {
                return template;
            }
            //再是打印配置界面默认指定的模板
            template = getDefaultTemplateBySetting();
        } else {
            //先打印配置界面默认指定的模板
            template = getDefaultTemplateBySetting();
        }
        return template;
    }
}
