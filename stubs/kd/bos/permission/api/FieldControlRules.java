// Stand-in for the platform (absent here): the field rules of a user on an entity, one per org.
package kd.bos.permission.api;

import java.util.List;

public class FieldControlRules {

    private final List<FieldControlRuleDto> fieldControlRuleDtos;

    public FieldControlRules(List<FieldControlRuleDto> fieldControlRuleDtos) {
        this.fieldControlRuleDtos = fieldControlRuleDtos;
    }

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
