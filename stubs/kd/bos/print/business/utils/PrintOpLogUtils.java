// Stand-in for the platform (absent here): writes print operation logs to the platform log; "print.canceloplog" turns them off.
package kd.bos.print.business.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.facade.param.PrintLogParam;

public class PrintOpLogUtils {
    private static final Log log = LogFactory.getLog(PrintOpLogUtils.class);

    public static boolean cancelOpLog() {
        return Boolean.getBoolean("print.canceloplog");
    }

    public static AppLogInfo buildLogInfo(IFormView view, String opKey, String opName, String billNo) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(view.getFormShowParameter().getAppId());
        info.setBizObjID(view.getFormShowParameter().getFormId());
        info.setOpName(opName);
        info.setOpDescription(billNo == null || billNo.isEmpty() ? opKey : opKey + " " + billNo);
        return info;
    }

    /** One log line per printed bill. */
    public static void addOpLog(PrintLogParam logParam, AppLogInfo appLogInfo) {
        if (logParam == null || appLogInfo == null || logParam.getPkBillNoMap() == null) {
            return;
        }
        for (Map.Entry<Object, String> entry : logParam.getPkBillNoMap().entrySet()) {
            log.info("print op log: " + logParam.getEntityId() + " " + logParam.getOpName() + " pk=" + entry.getKey()
                + " billno=" + entry.getValue());
        }
    }

    public static void addLog(String appId, String formId, String bizFormId, PrintOpLogMsgEnum msg) {
        log.info("print op log: " + appId + " " + formId + " " + bizFormId + " " + msg);
    }
}
