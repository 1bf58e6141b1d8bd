/*
 * Runs batch printing, sending print jobs either to a cloud printer or, from a mobile bill view
 * whose print model is "1", to a Bluetooth printer. beforeInvokeOperation gates the run: the
 * Bluetooth path needs only the AllowBlueMobilePrint option variable, while the cloud path checks
 * the license, printer presence, the default printer and, for service type "B", the printer's
 * online and busy status. The cloud path also stores the printer's service type in a field.
 * invokeOperation packs settings, jobs, PK ids and that service type into a PrintOperateParam for
 * PrintOperationHelper. afterInvokeOperation then bumps the print count of every printed bill and
 * writes a log.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.util.PrintClientUtil;

/**
 * 批量打印，支持云打印机打印
 *
 */
public class Print extends AbstractPrint {

    
    public static final String BIZ_FORM_ID = "bizFormId";

    /**
     * Service type of the resolved cloud printer; it is written only on the cloud path of
     * beforeInvokeOperation, so on the Bluetooth path it reaches the print param as null.
     */
    private String serviceType;
    
    private boolean isBluetoothPrint() {
        // A missing printmodel defaults to "0", so Bluetooth mode needs both a MobileBillView and
        // an explicit "1"; any other view or value takes the cloud path.
        return getView() instanceof MobileBillView && "1".equals(getPrintSetting().getOrDefault("printmodel", "0"));
    }
    
    
    /**
     * 打印前校验许可、打印机及打印机状态
     * 
     * @see kd.bos.form.operate.printop.AbstractPrint#beforeInvokeOperation(kd.bos.entity.operate.result.OperationResult)
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        if (isBluetoothPrint()) {
            // The Bluetooth path skips the license and printer checks entirely; this option
            // variable is its only gate.
            if (!getOption().containsVariable("AllowBlueMobilePrint")) {
                getView().showTipNotification(ResManager.loadKDString("请在“打印设置”中选择“云打印”方式，并添加打印机。", "Print_13", "bos-noteprint", new Object[0]));
                return false;
            }
        } else {
            // check free license
            LicenseCheckResult licenseCheckResult = PrintClientUtil.checkCloudPrintLicense();
            // Without a license the check result's own message is shown and the operation stops
            // before any printer lookup.
            if (!licenseCheckResult.getHasLicense()) {
                getView().showTipNotification(licenseCheckResult.getMsg());
                return false;
            }
            // Only the cloud path sets the print type here.
            printTypes = PrintTypes.Print;
            if (!PrintClientUtil.existPrinter()) {
                // Mobile views get a plain tip, because the client is installed from the web side;
                // other views get the helper's install guidance.
                if (getView() instanceof IMobileView) {
                    getView().showTipNotification(ResManager.loadKDString("请联系管理员在网页端安装打印客户端并添加云打印机。", "Print_10", "bos-noteprint", new Object[0]));
                } else {
                    PrintOperationHelper.clientInstallTips(getView());
                }
                return false;
            }
            // 校验是否已选默认打印机
            Object printerId;
            // The assignment inside the condition captures the default printer; a blank value
            // means no printer has been chosen.
            if (StringUtils.isBlank(printerId = this.getDefaultPrinter())) {
                if (getView() instanceof IMobileView) {
                    getView().showTipNotification(ResManager.loadKDString("没有设置打印机，请通过“打印设置”设置。", "Print_11", "bos-noteprint", new Object[0]));
                } else {
                    PrintOperationHelper.printerSettingTips(getView());
                }
                return false;
            }
            // The printer id must be numeric text, because Long.parseLong throws on anything else;
            // a null lookup result means the id no longer maps to a printer.
            PrintClientUtil.CloudPrinter cloudPrint = PrintClientUtil.getCloudPrinter(Long.parseLong(printerId.toString()));
            if (cloudPrint == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint", new Object[0]));
                return false;
            }
            this.serviceType = cloudPrint.getServiceType();
            // Only service type "B" has its live status queried; printers of other types pass
            // without the offline or busy checks.
            if ("B".equals(cloudPrint.getServiceType())) {
                PrintClientUtil.PrinterStatus printerStatus = PrintClientUtil.printerStatus(cloudPrint.getServiceN(),
                        cloudPrint.getPrinterName(), cloudPrint.getServiceType());
                if (printerStatus == PrintClientUtil.PrinterStatus.offline) {
                    if (getView() instanceof IMobileView) {
                        getView().showTipNotification(ResManager.loadKDString("客户端不在线，请联系管理员在网页端安装打印客户端。", "Print_12", "bos-noteprint", new Object[0]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint", new Object[0]));
                    }
                    return false;
                }
                if (printerStatus == PrintClientUtil.PrinterStatus.busy) {
                    getView().showTipNotification(ResManager.loadKDString("当前打印机繁忙，请稍后再试。", "ClientPreview_9", "bos-noteprint", new Object[0]));
                    return false;
                }
            }
        }
        // The base class checks run only after every print-specific gate has passed, and they
        // decide the final result.
        return super.beforeInvokeOperation(opResult);
    }

    @Override
    protected void initPrintSettingItem() {
        Map<String, Object> printSetting = getPrintSetting();
        // Only a real Boolean overrides the inherited flag; null or a string such as "true" leaves
        // it unchanged.
        Object showselectprintform = printSetting.get("showselectprintform");
        if (showselectprintform instanceof Boolean) {
            showSelectPrintForm = (Boolean)showselectprintform;
        }
    }
    /**
     * 打印操作
     * 
     * @see kd.bos.form.operate.printop.AbstractPrint#invokeOperation()
     */
    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        // When the template selection form is to be shown, nothing is printed and an empty result
        // is returned; afterInvokeOperation skips on the same flag.
        if (showSelectPrintForm) {
            return result;
        }
        PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();
        // The request language is the default, and a non-blank printlang setting replaces it.
        String curLang = RequestContext.get().getLang().toString();
        String printLangStr = (String)this.getPrintSetting().get("printlang");
        if(StringUtils.isNotBlank(printLangStr)) {
        	curLang = printLangStr;	
        }
        param.setLang(curLang);
        param.setPrintJobs(getPrintJobs());
        param.setPkIds(getPKIds());
        param.setServiceType(serviceType);
        param.setFormId(getFormId());
        param.setCopyNum(1);
        param.setExtParam(getExtParamMap());
        Object printer = null;
        // When Bluetooth is on but escprinter is missing, the else branch still sends the default
        // printer id instead of a Bluetooth printer.
        if (isBluetoothPrint() && (printer = getPrintSetting().get("escprinter")) != null) {
            param.setBtPrinter(printer.toString());
        } else if ((printer = this.getDefaultPrinter()) != null) {
            param.setPrinterId(Long.valueOf(printer.toString()));
        }
        param.setOperateKey("print");
        // Bluetooth output goes through the newer operation with the ESC/POS export type; the
        // cloud path uses doPrintOperation.
        if(isBluetoothPrint()) {
           param.setExpType(PrintWork.EXP_TYPE.EXP_ESCPOS_O);
           result = PrintOperationHelper.doNewPrintOperation(getView(), param);
        } else {
            result = PrintOperationHelper.doPrintOperation(getView(), param);
        }
        return result;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        // Counts are updated only when the print succeeded and really ran, not when only the
        // selection form was opened.
        if (opResult.isSuccess() && !showSelectPrintForm) {
            if (getPrintJobs() == null)
                return;
            String entityTypeId = getEntityTypeId();
            // The set removes bill ids that appear in several jobs, so each bill's count is bumped
            // once; jobs with null bill id lists add nothing.
            Set<Object> billIds = new HashSet<>(16);
            for (PrintJob job : getPrintJobs()) {
                if (job.getBillIds() == null) continue;
                billIds.addAll(job.getBillIds());
            }
            PrintOperationHelper.updatePrintCountField(entityTypeId, new ArrayList<>(billIds));
            this.addLog();
        }
    }
}
