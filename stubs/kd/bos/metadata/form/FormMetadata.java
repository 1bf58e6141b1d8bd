// Stand-in for the platform (absent here): the stored metadata of a form (name, app, the entity it is built on).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {

    private final LocaleString name;
    private final String bizAppId;
    private final String entityId;

    public FormMetadata(String name, String bizAppId, String entityId) {
        this.name = name == null ? null : new LocaleString(name);
        this.bizAppId = bizAppId;
        this.entityId = entityId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getEntityId() {
        return entityId;
    }
}
