// Stand-in for the platform (absent here): print helpers; the real bill form of a form is its entity.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class PrintServiceHelper {

    /** The entity a form edits (a list or mobile form gives its bill); the form id itself when unknown. */
    public static String getRealBillFormId(String formId) {
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
            if (type != null && type.getName() != null) {
                return type.getName();
            }
        } catch (RuntimeException e) {
            // not a known entity
        }
        return formId;
    }
}
