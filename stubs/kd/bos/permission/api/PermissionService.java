// Stand-in for the platform (absent here): permission service.
package kd.bos.permission.api;

public interface PermissionService {

    FieldControlRules getFieldControlRules(long userId, String appId, String entityId);
}
