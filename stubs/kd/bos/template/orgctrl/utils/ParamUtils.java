// Stand-in for the platform (absent here): template org isolation, on when system property "template.orgIsolated" is true.
package kd.bos.template.orgctrl.utils;

public class ParamUtils {

    public static boolean isTemplateOrgIsolated() {
        return Boolean.getBoolean("template.orgIsolated");
    }
}
