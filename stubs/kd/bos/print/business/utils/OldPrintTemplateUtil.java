// Stand-in for the platform (absent here): reads old-style print templates, stored as form metadata rows ("bos_formmeta").
package kd.bos.print.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OldPrintTemplateUtil {

    public static DynamicObject loadSingleFromCache(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", selectFields, filters);
    }
}
