/*
 * Runs print preview. beforeInvokeOperation marks the run as a preview and hides the result
 * message. When previewtype is "0" and fileCreateType is "2", it rejects batches larger than the
 * configured maximum. For local preview (previewtype "1"), it asks the browser to probe the local
 * print client through PrintPreviewClientCallback and cancels the current run. That callback
 * re-invokes the operation with the lspInstall option set to "1", which lets this check pass on
 * the second run. invokeOperation then calls doPreview, unless the template selection form is to
 * be shown.
 */
package kd.bos.form.operate.printop;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.print.service.provider.ClientScptServiceProvider;

/**
 * 打印预览
 *
 */
public class PrintPreview extends AbstractPrint {
    
    private static final String BOS_NOTEPRINT = "bos-noteprint";
    private static final Log log = LogFactory.getLog(PrintPreview.class);
    
    /**
     * 前置操作
     * 
     * @see kd.bos.form.operate.printop.AbstractPrint#beforeInvokeOperation(kd.bos.entity.operate.result.OperationResult)
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        printTypes = PrintTypes.Preview;
        // 多单批量预览，不显示通知。
        opResult.setShowMessage(false);
        Map<String, Object> printSetting = this.getPrintSetting();
        int maxZipFileNum = PrintParamUtils.getMaxBillNoCreateFileNum();
        List<Object> pkIds = this.getPKIds();
        // 按不同单据生成多个文件，批量打印最大支持多少张单据
        Object previewType = printSetting.get("previewtype");
        // With a limit of 50, a batch of 51 ids in preview type "0" and file mode "2" is refused,
        // and the limit is shown in the tip. A null id list is never refused here.
        if ("0".equals(previewType) && "2".equals(printSetting.get("fileCreateType")) && pkIds != null
            && pkIds.size() > maxZipFileNum) {
            getView().showTipNotification(ResManager.loadKDString("按不同单据生成多个文件，批量打印最大支持%s张单据。",
                "AbstractPrint_48", BOS_NOTEPRINT, new Object[] {maxZipFileNum}));
            return false;
        }
        // Any preview type other than "1" skips the client probe and goes straight to the base
        // checks.
        if (!"1".equals(previewType)) {
            // 非本地打印预览
            return super.beforeInvokeOperation(opResult);
        }
        // 本地打印，检查客户端安装情况
        String lspInstall = this.getOption().getVariableValue("lspInstall", null);
        // The option variable comes first, because the callback sets it on the retried run; the
        // page cache covers later runs on the same page, since the callback also stores the flag
        // there.
        if (StringUtils.isBlank(lspInstall)) {
            lspInstall = this.getView().getPageCache().get("lspInstall");
        }
        // Without a confirmed install, the client is probed asynchronously and this run returns
        // false; the outcome arrives later in PrintPreviewClientCallback.
        if (!"1".equals(lspInstall)) {
            ClientCallbackListener listener = new ClientCallbackListener();
            List<ClientCallback> list = new ArrayList<>();
            list.add(new PrintPreviewClientCallback());
            // The current option variables are handed to the listener along with the callback
            // list, so they travel with the client call.
            listener.setOptionVariables(this.getOption().getVariables());
            listener.setListCallBack(list);
            // 执行前端判断。先判断web打印客户端是否已安装成功
            Map<String, Object> args = new HashMap<>();
            // The probe targets the local client server's "/version" address; the callback reads
            // "version" from the reply.
            args.put("url", ClientScptServiceProvider.getClientLocalServerUrl() + "/version");
            this.getView().executeClientMethodCallback(PrintPreviewClientCallback.LSP_INSTALL, args, listener);
            return false;
        }
        return super.beforeInvokeOperation(opResult);
    }

    /**
     * 本地打印预览时，按打印次数条件判断是否跳过
     */
    @Override
    protected boolean skipPrintCondition(String printCondition) {
        Map<String, Object> printSetting = this.getPrintSetting();
        Object previewType = printSetting.get("previewtype");
        // Skipping by print count applies only to local preview; for every other preview type this
        // returns false and nothing is skipped.
        return "1".equals(previewType) && printConditionWithPrintCount(printCondition);
    }

    /**
     * 预览操作
     * 
     * @see kd.bos.form.operate.printop.AbstractPrint#invokeOperation()
     */
    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        if (showSelectPrintForm) {
            return result;
        }
        result = this.doPreview();
        return result;
    }

    public IPrintDataProvider createDataProvider(String printOrPreview, String billFormId, MainEntityType mainEntityType,
        PrintMetadata printMetadata) {
        return OldPrintOperationHelper.createDataProvider(printOrPreview, billFormId, mainEntityType, printMetadata);
    }
}
