// Stand-in for the platform (absent here): base data visible to an org (its own "useorg", or rows with none).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, long orgId) {
        return new QFilter("useorg", "=", orgId).or(new QFilter("useorg", "is null", null));
    }
}
