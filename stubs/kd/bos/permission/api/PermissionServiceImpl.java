// Stand-in for the platform (absent here): field rules from stored "perm_fieldcontrol" rows.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A row: user, entity, mainorg, includesuborg, suborgs, cannotread, cannotwrite (lists comma separated). */
public class PermissionServiceImpl implements PermissionService {

    /**
     * Loads rows by user and entity, ignoring appId; each row yields one rule whose field sets
     * copy its trimmed comma lists, and a sub-org that is not a number throws.
     */
    @Override
    public FieldControlRules getFieldControlRules(long userId, String appId, String entityId) {
        List<FieldControlRuleDto> dtos = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_fieldcontrol", "*",
            new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entityId)})) {
            FieldControlRule rule = new FieldControlRule();
            rule.getCanNotReadRuleFields().addAll(split(row.getString("cannotread")));
            rule.getCanNotWriteRuleFields().addAll(split(row.getString("cannotwrite")));
            rule.setCanNotReadFields(new HashSet<>(rule.getCanNotReadRuleFields()));
            rule.setCanNotWriteFields(new HashSet<>(rule.getCanNotWriteRuleFields()));
            List<Long> subOrgs = new ArrayList<>();
            for (String org : split(row.getString("suborgs"))) {
                subOrgs.add(Long.valueOf(org));
            }
            dtos.add(new FieldControlRuleDto(row.getLong("mainorg"), row.getBoolean("includesuborg"), subOrgs, rule));
        }
        return new FieldControlRules(dtos);
    }

    private static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            for (String s : Arrays.asList(text.split(","))) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }
}
