// Stand-in for the platform (absent here): print parameters from system properties "print.*", with the defaults below.
package kd.bos.print.business.utils;

import kd.bos.url.UrlService;

public class PrintParamUtils {

    /** Up to this many files a result opens one preview each; more open the result list. */
    public static int getResultPageThreshold() {
        return Integer.getInteger("print.resultpagethreshold", 10);
    }

    /** Most bills allowed when each bill makes its own file. */
    public static int getMaxBillNoCreateFileNum() {
        return Integer.getInteger("print.maxbillnocreatefilenum", 50);
    }

    /** Address of a help page, e.g. "clientInstallTips". */
    public static String getPrintUrlProperty(String key) {
        return System.getProperty("print.url." + key, UrlService.getDomainContextUrl() + "/printhelp/" + key);
    }
}
