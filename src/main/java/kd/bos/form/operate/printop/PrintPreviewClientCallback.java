/*
 * Receives the result of the browser's probe of the local print client. On success it records the
 * install flag and the reported version in the page cache. It then re-invokes either LocalPrint or
 * PrintPreview with the lspInstall option set to "1", so that operation's client check passes. On
 * failure it shows a confirm box that offers to install the client and carries a link for changing
 * the print mode. confirmCallBack opens the download address for Yes, or the print settings for
 * the link, and does nothing for No.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.print.business.utils.PrintParamUtils;

/**
 * 本地打印预览时检查客户端安装情况
 * 未安装时弹出框提示安装
 *
 */
public class PrintPreviewClientCallback extends ClientCallback implements IConfirmCallBack {

    /**
     * One key serves as the client method name, the page cache key, the option variable name and
     * the confirm callback id.
     */
    public static final String LSP_INSTALL = "lspInstall";

    private static String getLspInstallVerKey() {
        return "lspInstall_V";
    }

    @Override
    public void afterCallClientMethod(ClientMethodResult ret) {
        if (ret.getSuccess()) {
            Map<Object, Object> result = ret.getResult();
            // If the reply has no version, String.valueOf stores the text "null" in the cache.
            Object version = result.get("version");
            //缓存pageCache
            this.getView().getPageCache().put(LSP_INSTALL, "1");
            this.getView().getPageCache().put(getLspInstallVerKey(), String.valueOf(version));
            //设置变量值
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(LSP_INSTALL, "1");

            // A page cache flag bos_localprint_callback equal to "1" sends the retry to
            // LocalPrint; otherwise PrintPreview is retried.
            if ("1".equals(this.getView().getPageCache().get("bos_localprint_callback"))) {
                this.getView().invokeOperation(LocalPrint.class.getSimpleName(), operateOption);
            } else {
                this.getView().invokeOperation(PrintPreview.class.getSimpleName(), operateOption);
            }
        } else {
             // 弹窗提示安装客户端，或修改打印方式
             ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(LSP_INSTALL, this);
             // Yes is labelled as installing the client, and No as cancel.
             Map<Integer, String> btnNameMaps = new HashMap<>(2);
             btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("安装客户端",
             "PrintPreviewClientCallback_0", "bos-noteprint", new Object[0]));
             btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
             "PrintPreviewClientCallback_1", "bos-noteprint", new Object[0]));
             List<MessageBoxLink> msglinks = new ArrayList<>(1);
             MessageBoxLink msglink = new MessageBoxLink();
             // The link at index 0 pairs with the #{0} marker in the confirm message text.
             msglink.setIndex(0);
             msglink.setText(ResManager.loadKDString("点击修改打印方式",
             "PrintPreviewClientCallback_2", "bos-noteprint", new Object[0]));
             msglinks.add(msglink);
             // 提示安装
             this.getView().showConfirm(ResManager.loadKDString("当前打印方式为本地打印，预览时需安装并运行客户端，或选择其他打印方式。#{0}", "PrintPreviewClientCallback_3",
             "bos-noteprint", new Object[0]),
             msglinks, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener, btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        // No, or any other result besides Yes and CUSTOM, closes the box without action.
        if (MessageBoxResult.Yes == result) {
            // 下载安装打印客户端
            this.getView().openUrl(PrintParamUtils.getPrintUrlProperty("confirmCallBack"));
        } else if (MessageBoxResult.CUSTOM == result) {
            // 点击链接，打开打印设置
            this.getView().invokeOperation("printsetting");
        }
    }
}
