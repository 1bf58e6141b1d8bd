// Stand-in for the platform (absent here): field masking for print; no masking rules exist here, so text passes unchanged.
package kd.bos.svc.util.print;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrintDesensitive {

    public static Object desensitize(String entityName, String fieldName, String text) {
        return text;
    }

    public static Object desensitize(IDataEntityProperty prop, String text) {
        return text;
    }
}
