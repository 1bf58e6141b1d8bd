// Stand-in for the platform (absent here): a field rule for a main org (and its sub-orgs when included).
package kd.bos.permission.api;

import java.util.List;

public class FieldControlRuleDto {

    private final Long mainOrgId;
    private final boolean includeSubOrg;
    private final List<Long> subOrgId;
    private final FieldControlRule fieldControlRule;

    public FieldControlRuleDto(Long mainOrgId, boolean includeSubOrg, List<Long> subOrgId,
        FieldControlRule fieldControlRule) {
        this.mainOrgId = mainOrgId;
        this.includeSubOrg = includeSubOrg;
        this.subOrgId = subOrgId;
        this.fieldControlRule = fieldControlRule;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
