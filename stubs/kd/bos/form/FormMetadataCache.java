// Stand-in for the platform (absent here): form configurations built from the stored form metadata.
package kd.bos.form;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {

    /** The form's entity is the one its metadata names (or the form itself); the caption and app are its own. */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        FormMetadata meta = MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        if (meta != null) {
            String entityNumber = MetadataDao.getNumberById(meta.getEntityId());
            if (entityNumber != null) {
                config.setEntityTypeId(entityNumber);
            }
            config.setCaption(meta.getName());
            config.setAppId(meta.getBizAppId());
        }
        return config;
    }
}
