/*
 * Starts a local preview, but first confirms that the local print service is installed. If no
 * install flag is known, it asks the client to query the service's version endpoint and stops the
 * operation. Once the flag "1" is present, invokeOperation marks the print setting with
 * previewtype "1" and runs the parent's doPreview.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.print.service.provider.ClientScptServiceProvider;

/**
 * 本地套打
 */
public class LocalPrint extends AbstractPrint {
    /** 本地套打快取标识 */
    public static final String LOCAL_PRINT_CACHE_KEY = "bos_localprint_callback";
    /** 本地套打已安装标识*/
    public static final String LOCAL_PRINT_FLAG = "1";

    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        // The preview print type is forced whatever print type was chosen.
        printTypes = PrintTypes.Preview;
        // The install flag comes from the operation option variable and falls back to the page
        // cache.
        String lspInstall = this.getOption().getVariableValue("lspInstall", null);
        if(StringUtils.isBlank(lspInstall)){
            lspInstall = this.getView().getPageCache().get("lspInstall");
        }
        // Without the flag, the callback key is cached and PrintPreviewClientCallback is
        // registered with the option variables. The client is then asked to run "lspInstall"
        // against the local server's "/version" URL, and returning false stops this run.
        if (!LOCAL_PRINT_FLAG.equals(lspInstall)) {
            this.getView().getPageCache().put(LOCAL_PRINT_CACHE_KEY, LOCAL_PRINT_FLAG);
            ClientCallbackListener listener = new ClientCallbackListener();
            List<ClientCallback> list = new ArrayList<>();
            list.add(new PrintPreviewClientCallback());
            listener.setOptionVariables(this.getOption().getVariables());
            listener.setListCallBack(list);
            Map<String, Object> args = new HashMap<>(1);
            args.put("url", ClientScptServiceProvider.getClientLocalServerUrl() + "/version");
            this.getView().executeClientMethodCallback("lspInstall", args, listener);
            return false;
        }

        return super.beforeInvokeOperation(opResult);
    }

    @Override
    protected boolean skipPrintCondition(String printCondition) {
        return printConditionWithPrintCount(printCondition);
    }

    @Override
    protected OperationResult invokeOperation() {

        Map<String, Object> printSetting = this.getPrintSetting();
        // OpPrintUtil.showProgressForm checks previewtype "1" together with the LocalPrint type,
        // and then passes previewtype and nlocalpreview on to the printing form.
        printSetting.put("previewtype", "1");
        return doPreview();
    }



}
