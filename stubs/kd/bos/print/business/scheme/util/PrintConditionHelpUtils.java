// Stand-in for the platform (absent here): checks the rows of a print condition and which of their templates may be used.
package kd.bos.print.business.scheme.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.DataStore;
import kd.bos.print.business.scheme.entity.ComplexSettingItem;

public class PrintConditionHelpUtils {

    /** (true, rows) when the condition holds at least one row; otherwise (false, null). */
    public static Tuple<Boolean, Object> validateCondition(Map<String, Object> printCondition) {
        Object json = printCondition == null ? null : printCondition.get("complexSetting");
        if (json == null || json.toString().trim().isEmpty()) {
            return new Tuple<>(false, null);
        }
        List<ComplexSettingItem> items = SerializationUtils.fromJsonStringToList(json.toString(), ComplexSettingItem.class);
        if (items == null || items.isEmpty()) {
            return new Tuple<>(false, null);
        }
        return new Tuple<>(true, items);
    }

    /** The mistakes found in the rows, and the templates of the enabled rows. */
    public static Tuple<StringBuilder, List<String>> checkCondition(List<ComplexSettingItem> items) {
        StringBuilder errors = new StringBuilder();
        List<String> templateIds = new ArrayList<>(items.size());
        int others = 0;
        for (ComplexSettingItem item : items) {
            if (item.getFiltertype() == 2) {
                others++;
            }
            if (!item.isEnable()) {
                continue;
            }
            String tplId = item.getFiltertemplateid();
            if (tplId == null || tplId.trim().isEmpty()) {
                errors.append(ResManager.loadKDString("启用条件时，打印模板不能为空。", "PrintConditionHelpUtils_0", "bos-print-business"));
            } else if (!templateIds.contains(tplId)) {
                templateIds.add(tplId);
            }
        }
        if (others > 1) {
            errors.append(ResManager.loadKDString("只能添加一条类型为“其它”的条件。", "PrintConditionHelpUtils_1", "bos-print-business"));
        }
        return new Tuple<>(errors, templateIds);
    }

    /** The templates that exist in "bos_manageprinttpl" and are enabled (every user may use them here). */
    public static List<String> checkTemplatePerm(String entityId, List<String> templateIds) {
        List<String> usable = new ArrayList<>(templateIds.size());
        for (DynamicObject row : DataStore.rows("bos_manageprinttpl")) {
            String tplId = String.valueOf(row.get("printtplid.id"));
            String enable = row.getString("enable");
            boolean enabled = enable == null || enable.isEmpty() || "1".equals(enable) || "true".equals(enable);
            if (templateIds.contains(tplId) && enabled && !usable.contains(tplId)) {
                usable.add(tplId);
            }
        }
        return usable;
    }
}
