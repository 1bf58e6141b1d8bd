// Stand-in for the platform (absent here): the configuration of a form (its entity and caption).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private String entityTypeId;
    private LocaleString caption;
    private String appId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
