/*
 * Static helpers for the print operation. They turn PrintJob lists into PrintTask requests and
 * send them to BosPrintBusinessService or NotePrintService, then show the result through a preview
 * tab, a modal, a download, a mobile attachment preview or an action for the local print client.
 * doPrintOperation is the main path: it resolves the service type from the chosen cloud printer,
 * reorders and merges jobs with sortAndMergeJobs, splits them with classifyPrintJob, and sends
 * each group down its own route, reporting through view notifications and an OperationResult.
 * fireAfterDoPrint lets print plugins on the parent view stop the normal flow after printing.
 * PrintOperateParam carries the inputs, and no mutable state is shared between calls.
 */
package kd.bos.form.plugin.print;

import dm.jdbc.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.operate.printop.AfterDoPrintEventArgs;
import kd.bos.form.operate.printop.IPrintOperatePlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.dto.AppType;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.print.service.provider.ClientScptServiceProvider;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.tenant.TenantInfo;
import kd.bos.url.UrlService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * 打印公共服务类
 */
public class PrintOperationHelper {

    /**
     * Shared logger. Failed print-count updates and failed PDF metadata reads are logged here and
     * are not thrown.
     */
    private static final Log log = LogFactory.getLog(PrintOperationHelper.class);

    /**
     * 记录打印欄位
     *
     * @param entityTypeId
     * @param newPrintJobs
     * @param oldPrintJobs
     */
    public static void recordPrintField(String entityTypeId, List<PrintJob> newPrintJobs, List<PrintJob> oldPrintJobs) {
        // A null entityTypeId skips both collecting ids and updating the print count.
        if (entityTypeId != null) {
            // Union of the bill ids of both job lists; a bill printed by several jobs is collapsed
            // by the set and counted once in the list passed on.
            Set<Object> billIds = recordPkIds(entityTypeId, newPrintJobs, oldPrintJobs);
            // 更新打印欄位
            updatePrintCountField(entityTypeId, new ArrayList<>(billIds));
        }
    }


    /**
     * Queues an "lspPostUrl" client action that posts to the local print client's /print endpoint,
     * with the task id, the job count and the current user and tenant context; the action is added
     * to actionView's client proxy.
     */
    public static void clientLocalPrint(IFormView actionView, IFormView previewView, PrtTaskResult taskResult, boolean needPreview) {
        // A null actionView only logs, so no client action is queued.
        if(actionView == null) {
            log.info("actionView==null");
            return;
        }
        IClientViewProxy proxy = actionView.getService(IClientViewProxy.class);
        Map<String, Object> proxyData = new HashMap<>();
        proxyData.put("url", ClientScptServiceProvider.getClientLocalServerUrl() + "/print");
        Map<String,Object> param = new HashMap<>();
        param.put("serverUrl",UrlService.getDomainContextUrl());
        param.put("taskId", taskResult.getTaskId());
        // count and jobNum carry the same getServiceN value, once boxed and once parsed; a
        // non-numeric value throws NumberFormatException at either line.
        param.put("count",Integer.valueOf(taskResult.getServiceN()));
        param.put("preview", needPreview);
        param.put("ur", RequestContext.get().getUserId());
        param.put("accountId",RequestContext.get().getAccountId());
        param.put("jobNum", Integer.parseInt(taskResult.getServiceN()));
        // The tenant record is looked up only to supply instanceNumber below.
        TenantInfo tenantInfo = AccountUtils.getTenantByid(RequestContext.get().getTenantId());
        param.put("tenantId",RequestContext.get().getTenantId());
        param.put("tenantCode", RequestContext.get().getTenantCode());
        param.put("instanceNumber",tenantInfo.getInstanceNumber());
        proxyData.put("param", param);
        proxy.addAction("lspPostUrl", proxyData);
    }

    /**
     * 直接下载打印文件
     * @param actionView
     * @param printTaskId
     * @param attachList
     */
    public static void download(IFormView actionView, Object printTaskId, List<PrtTaskResult.Attach> attachList) {
        // Relative URL with two %s placeholders, task id first and then attachment id; taskId "t1"
        // and attachId "a2" give "api/print/download.do?taskId=t1&attachId=a2".
        String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
        // One download action per attachment; an empty list downloads nothing.
        for (PrtTaskResult.Attach attach : attachList) {
            actionView.download(String.format(downloadUrl, printTaskId, attach.getAttachId()));
        }
    }

    /**
     * 打开预览窗口
     *
     * @param actionView  打印操作按钮所在view
     * @param previewView
     * @param printTaskId
     * @param attachList
     */
    public static void preview(IFormView actionView, IFormView previewView, Object printTaskId, List<PrtTaskResult.Attach> attachList) {
        // appType stays null unless DingTalk printing is configured; it is read only for
        // openSource in the result-view branch, where null becomes "".
        AppType appType = null;
        boolean printWithDingTalk = ConfigConstUtil.printWithDingTalk();
        if (printWithDingTalk){
            appType = AppType.DingTalk;
        }
        // At or below the threshold each attachment is shown on its own; above it a single modal
        // result view lists the whole task. With a threshold of 5 and 3 attachments, three
        // previews open.
        if (attachList.size() <= PrintParamUtils.getResultPageThreshold()) {
            for (PrtTaskResult.Attach attach : attachList) {
                String url = String.format("api/print/download.do?taskId=%s&attachId=%s", printTaskId, attach.getAttachId());
                if (printWithDingTalk){
                    dingPreview(actionView, previewView, url);
                }else {
                    // Opens bos_printpreview in a new main tab, with the relative download URL as
                    // src and a reservedSpace open-style parameter.
                    FormShowParameter para = new FormShowParameter();
                    para.setFormId("bos_printpreview");
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    Map<String, String> reservedSpace = new HashMap<>(1);
                    reservedSpace.put("reservedSpace", "true");
                    para.getOpenStyle().setCustParam(reservedSpace);
                    para.setCustomParam("src", url);
                    previewView.showForm(para);
                    // Sent after each showForm, so every attachment's preview is pushed through
                    // actionView.
                    actionView.sendFormAction(previewView);
                }
            }
        } else {
            // Too many attachments: a modal bos_print_resultview receives only the task id and the
            // open source, not the attachment list.
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bos_print_resultview");
            para.setCaption(ResManager.loadKDString("打印结果",
                    "PrintDataProgressFormPlugin_0", "bos-noteprint"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setCustomParam("taskId", printTaskId);
            para.setCustomParam("openSource",appType == null ? "" : appType.getName());
            previewView.showForm(para);
            actionView.sendFormAction(previewView);
        }
    }

    /**
     * Appends a random short printUid to the URL and asks the login service to build a secure
     * access URL keyed on that parameter. The client is then told to open it through an "openUrl"
     * action with openStyle "1".
     */
    private static void dingPreview(IFormView actionView, IFormView previewView, String url) {
        String printUid = Uuid8.generateShortUuid();
        // The incoming URL already has a query string, so the new parameter is joined with "&".
        url = url + "&printUid=" + printUid;
        BuildSecureUrlParam buildSecureUrlParam = new BuildSecureUrlParam();
        buildSecureUrlParam.setUrl(url);
        buildSecureUrlParam.setParamName("printUid");
        buildSecureUrlParam.setParamValue(printUid);
        url = LoginServiceHelper.buildSecureAccessUrl(buildSecureUrlParam);
        IClientViewProxy clientViewProxy = previewView.getService(IClientViewProxy.class);
        Map<String,Object> param = new HashMap<>(2);
        param.put("url",url);
        param.put("openStyle","1");
        clientViewProxy.addAction("openUrl",param);
        actionView.sendFormAction(previewView);
    }

    /**
     * 打开客户端预览窗口
     * @param actionView
     * @param previewView
     * @param printTaskId
     * @param pkIds
     * @param printJobs
     */
    public static void clientPreview(IFormView actionView, IFormView previewView, Object printTaskId, List<Object> pkIds, String printJobs) {
        // Opens the modal bos_clientpreview form with the task id, the printed keys, the
        // serialized print jobs and the service app of the preview view.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_clientpreview");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> reservedSpace = new HashMap<>(1);
        reservedSpace.put("reservedSpace", "true");
        para.getOpenStyle().setCustParam(reservedSpace);
        para.setCustomParam("taskId", printTaskId);
        para.setCustomParam("pkIds", pkIds);
        para.setCustomParam("ServiceAppId", previewView.getFormShowParameter().getServiceAppId());
        String formId;
        FormShowParameter previewViewParameter = previewView.getFormShowParameter();
        // For list views the bill form id is taken from the list parameter, so bizFormId names the
        // bill form rather than the list form.
        if (previewViewParameter instanceof ListShowParameter) {
            formId = ((ListShowParameter) previewViewParameter).getBillFormId();
        }else {
            formId = previewViewParameter.getFormId();
        }
        para.setCustomParam("bizFormId", formId);
        para.setCustomParam("printJobs",printJobs);
        // The copy-number control is requested only when the preview view is a BillView.
        para.setCustomParam("showCopyNum",previewView instanceof BillView);
        // extParam comes from actionView's page cache; a blank or missing value leaves the
        // parameter out.
        String extParam = actionView.getPageCache().get("extParam");
        if (StringUtils.isNotBlank(extParam)) {
            para.setCustomParam("extParam",extParam);
        }
        previewView.showForm(para);
        actionView.sendFormAction(previewView);
    }

    /**
     * 客户端安装提示
     *
     * @param view
     */
    public static void clientInstallTips(IFormView view) {
        // Shows a message with a single link whose URL comes from the print config key
        // "clientInstallTips"; the callback id is "printerInstallTips".
        List<MessageBoxLink> links = new ArrayList<>(1);
        MessageBoxLink link = new MessageBoxLink();
        link.setText(ResManager.loadKDString("点击查看",
                "ClientPreview_4", "bos-noteprint"));
        link.setUrl(PrintParamUtils.getPrintUrlProperty("clientInstallTips"));
        links.add(link);
        // Built with an id only, so no handler object is attached to this message.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("printerInstallTips");
        view.showMessage(
                ResManager.loadKDString("请联系管理员安装打印客户端并添加云打印机，安装及使用流程#{0}",
                        "ClientPreview_5", "bos-noteprint"),
                links,
                MessageTypes.Default,
                confirmCallBacks
        );
    }

    /**
     * 设置默认打印机
     *
     * @param view
     */
    public static void printerSettingTips(IFormView view) {
        // Shows a Yes/No confirm whose link URL comes from the config key "printerSettingTips";
        // the answer goes to PrintConfirmCallBackListener under the id "printSettingsTips".
        List<MessageBoxLink> links = new ArrayList<>(1);
        MessageBoxLink link = new MessageBoxLink();
        link.setText(
                ResManager.loadKDString("点击查看",
                        "ClientPreview_4", "bos-noteprint"));
        link.setUrl(PrintParamUtils.getPrintUrlProperty("printerSettingTips"));
        links.add(link);
        PrintConfirmCallBackListener listener = new PrintConfirmCallBackListener();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("printSettingsTips", listener);
        // Keyed by MessageBoxResult values, so the Yes and No buttons get these custom captions.
        Map<Integer, String> btnName = new HashMap<>(2);
        btnName.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("去设置", "ClientPreview_7", "bos-noteprint"));
        btnName.put(MessageBoxResult.No.getValue(),ResManager.loadKDString("取消", "ClientPreview_8", "bos-noteprint"));
        view.showConfirm(
                ResManager.loadKDString("未设置默认打印机或默认模板，使用步骤#{0}", "ClientPreview_6", "bos-noteprint"),
                links,
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                confirmCallBacks
                , btnName

        );
    }

    /**
     * 移动端预览
     *
     * @param actionView
     * @param previewView
     * @param printTaskId
     * @param attachList
     */
    public static void mobilePreview(IFormView actionView, IFormView previewView, Object printTaskId, List<PrtTaskResult.Attach> attachList) {
        // Only a result with exactly one attachment is previewed on mobile; any other count, zero
        // included, shows the tip instead.
        if (attachList.size() == 1) {
            PrtTaskResult.Attach attach = attachList.get(0);
            String attachId = attach.getAttachId();
            // Absolute download URL with %s placeholders. isMobile is appended first, then the
            // placeholders are filled, then the session is encrypted into the URL.
            String previewUrl = UrlService.getDomainContextUrl() + "/print/download.do?taskId=%s&attachId=%s";
            previewUrl = wrapMobileUrl(previewUrl);
            // Filling the placeholders after wrapMobileUrl works because that wrap only appends to
            // the end.
            previewUrl = EncreptSessionUtils.encryptSession(String.format(previewUrl, printTaskId, attachId));
            // The download URL is the encrypted preview URL with downloadAttach=true appended
            // after encryption.
            String downloadUrl = wrapMobileDownloadUrl(previewUrl);
            Map<String, Object> fileParam = new HashMap<>(8);

            // Assumes the task id is a String; any other type throws ClassCastException here.
            String taskId = (String) printTaskId;
            // The stored task result supplies file metadata. If it is null, fileName, md5,
            // fileSize and fileTime are simply left out of fileParam.
            PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId,false);
            if (prtResult != null) {
                PrtTaskResult.Attach attachment = null;
                // Linear search for the attachment with the same id; if there is no match, no file
                // metadata is added.
                for (PrtTaskResult.Attach att : prtResult.getAttach()) {
                    if (StringUtil.equals(attachId, att.getAttachId())) {
                        attachment = att;
                        break;
                    }
                }

                // Any failure while reading the file is logged as a warning, and the preview is
                // still sent with whatever metadata was set.
                try {
                    if (attachment != null) {
                        fileParam.put("fileName", attachment.getFileName());
                        // md5Hex reads the stream to the end, so a second stream has to be opened
                        // to measure the size.
                        try (InputStream in = PrintFileUtil.getFileInputStream(attachment.getFilePath(),prtResult.getDiskType())) {
                            fileParam.put("md5", DigestUtils.md5Hex(in));
                        }
                        // 计算md5时流已读完，重新打开文件以获取大小
                        try (InputStream in = PrintFileUtil.getFileInputStream(attachment.getFilePath(),prtResult.getDiskType())) {
                            // getFileSize reads the whole file into memory to count its bytes.
                            fileParam.put("fileSize", getFileSize(in));
                        }
                        // fileTime is the current time, not the file's modification time.
                        fileParam.put("fileTime", System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    log.warn("设置pdf信息出错", e);
                }
            }

            // The fileId is "rc-upload-" followed by the attachment id, e.g. "rc-upload-a2".
            fileParam.put("fileId", "rc-upload-" + attachId);
            fileParam.put("fileExt", "pdf");
            fileParam.put("downloadUrl", downloadUrl);
            fileParam.put("fileDownloadUrl", downloadUrl);
            fileParam.put("previewUrl", previewUrl);
            fileParam.put("previewType", "0");
            fileParam.put("supportOnlinePreview", true);
            fileParam.put("isShowDownloadBtn", true);
            fileParam.put("filesource", 1);
            actionView.previewAttachment(fileParam);
        } else {
            previewView.showTipNotification(ResManager.loadKDString("打印预览的pdf文件超过1000页，请在电脑端进行打印。", "PrintDataProgressFormPlugin_5", "bos-noteprint"));
        }
        // Sent in both branches, so either the attachment preview or the tip reaches the client.
        actionView.sendFormAction(previewView);

    }

    /**
     * Copies every byte into a buffer and returns the buffer length; memory use grows with the
     * file size. It also closes the stream it is given, which the caller's try-with-resources then
     * closes again.
     */
    private static int getFileSize(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        // Reads one byte at a time until read returns -1 at the end of the stream.
        while((ch = in.read())!=-1){
            baos.write(ch);
        }
        byte[] data = baos.toByteArray();
        in.close();
        baos.close();
        return data.length;
    }

    /**
     * Joins with "&", so the URL must already have a query string.
     */
    private static String wrapMobileUrl(String url) {
        return url+"&isMobile=true";
    }

    private static String wrapMobileDownloadUrl(String url) {
        return url+"&downloadAttach=true";
    }

    /**
     * Classic print path. It resolves the service type, rejects reports and empty input, then
     * submits new-template jobs as one PrintParam and old-template jobs through NotePrintService.
     * Service type "B" means client printing, which old templates cannot use. The outcome is both
     * shown on the view and returned.
     */
    public static OperationResult doPrintOperation(IFormView view, PrintOperateParam param) {
        OperationResult result = new OperationResult();
        Lang curLang = RequestContext.get().getLang();
        String printLangStr = param.getLang();
        String serviceType = param.getServiceType();
        // A blank service type is read from the chosen printer's record. A null printerId or an
        // uncached printer record shows a tip and returns a result whose success flag was never
        // set.
        if (StringUtils.isBlank(serviceType)) {
            if (param.getPrinterId() == null) {
                view.showTipNotification(ResManager.loadKDString(curLang, "请选择打印机。", "Print_9", "bos-noteprint"));
                return result;
            }
            DynamicObject cloudPrint = BusinessDataServiceHelper.loadSingleFromCache(param.getPrinterId(), "bos_cloudprintmanage");
            if (cloudPrint == null) {
                view.showTipNotification(ResManager.loadKDString(curLang, "请选择打印机。", "Print_9", "bos-noteprint"));
                return result;
            }
            // Here "B" selects the client-printing branches below.
            serviceType = cloudPrint.getString("group.servicetype");
        }

        try {
            // Starts true so that having no new-template jobs does not block the old-template
            // branch.
            boolean printResult = true;
            // Default failure text, shown at the end if printResult ends false.
            String message = ResManager.loadKDString(curLang, "打印请求发送失败。", "Print_8", "bos-noteprint");
            // Report views are rejected before any job is read or sent.
            if (view instanceof IReportView) {
                message = ResManager.loadKDString(curLang, "报表暂未提供打印功能。", "Print_0", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            List<PrintJob> printJobs = param.getPrintJobs();
            // Reorders by pkIds and merges before classification, so classifyPrintJob sees the
            // merged jobs.
            printJobs = PrintOperationHelper.sortAndMergeJobs(param.getPkIds(), printJobs);
            // Runs before the empty check; for empty input it returns a map with no keys, so both
            // later get calls return null.
            Map<String, List<PrintJob>> classifyPrintJob = classifyPrintJob(printJobs);

            // Checked after merging, because sortAndMergeJobs drops every job whose bill is not in
            // pkIds and can return an empty list.
            if (printJobs == null || printJobs.isEmpty()) {
                message = ResManager.loadKDString(curLang, "无可打印数据。", "Print_2", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }

            List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
            // One NotePrintService instance serves both the new-template and the old-template
            // branches.
            NotePrintService printSvr = new NotePrintService();
            {
                // Each new-template job becomes one PrintTask that keeps its bill keys, entry
                // keys, form, page and template.
                if (newPrintJobs != null && newPrintJobs.size() > 0) {
                    List<PrintTask> taskList = new ArrayList<>(10);
                    for (PrintJob job : newPrintJobs) {
                        PrintTask task = new PrintTask();
                        task.setPkIds(job.getBillIds());
                        task.setEntryPks(job.getBillEntityIds());
                        task.setFormId(job.getFormId());
                        task.setPageId(job.getPageId());
                        // The template id is stringified, so a null id becomes "null".
                        task.setTplId(String.valueOf(job.getTemplateId()));
                        task.setPrintType("billForm");
                        taskList.add(task);
                    }
                    // Print language: the parameter's language when it is non-blank, otherwise the
                    // current request language.
                    String lang = curLang.toString();
                    if (StringUtils.isNotBlank(printLangStr)) {
                        lang = printLangStr;
                    }
                    PrintParam printParam = new PrintParam();
                    // The first task's page id is used for the whole request.
                    printParam.setPageId(taskList.get(0).getPageId());
                    printParam.setPrintLang(lang);
                    //新版本请求
                    printParam.setExpType("pdf");
                    printParam.setTaskList(taskList);
                    printParam.setBillFormId(param.getFormId());
                    printParam.setCopyNum(param.getCopyNum());
                    printParam.setExtParam(param.getExtParam());
                    BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
                    // Client service: the request is sent as a client export to the chosen
                    // printer. The returned task id is not used, and printResult stays true.
                    if ("B".equals(serviceType)) {
                        printParam.setExpType(PrintWork.EXP_TYPE.EXP_CLIENT.getCode());
                        // A null printerId throws NullPointerException here, which is not a
                        // KDBizException, so it is rethrown by the catch below.
                        printParam.setPrinterId(param.getPrinterId().toString());
                        service.doPrint(null, printParam);
                    } else {
                        //新版本执行
                        String taskId = service.doPrint(null, printParam);
                        PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                        List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                        for (PrtTaskResult.Attach attach : attachList) {
                            printResult = printSvr.createPrintJob(attach.getAttachId(), attach.getAttachId(), attach.getFilePath(),
                                    new LocaleString(attach.getFileName()), param.getPrinterId());
                            // Stops at the first attachment that fails; the rest are not sent, and
                            // printResult false also skips the old-template jobs.
                            if (!printResult) {
                                break;
                            }
                        }
                    }

                }
            }
            //不符合新版适配的用旧版打印服务
            if (printResult) {
                // Old-template jobs are handled only when every new-template job succeeded.
                List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
                if (oldPrintJobs != null && oldPrintJobs.size() > 0) {
                    //不支持用旧版打印服务。
                    if ("B".equals(serviceType)) {
                        // Client printing cannot use old templates. For operation key "print" with
                        // no new-template jobs this is a failure; in every other case the method
                        // reports success, and the old-template jobs are not printed.
                        message = ResManager.loadKDString(curLang, "旧模板不支持客户端打印，请升级为新模板后使用。", "Print_6", "bos-noteprint");
                        //兼容新老模板，新模板适配了，老模板不需要提示
                        if ("print".equals(param.getOperateKey()) && CollectionUtils.isEmpty(newPrintJobs)) {
                            result.setMessage(message);
                            view.showTipNotification(message);
                            result.setSuccess(false);
                            return result;
                        }
                        message = ResManager.loadKDString(curLang, "打印请求发送成功。", "Print_7", "bos-noteprint");
                        result.setMessage(message);
                        result.setSuccess(true);
                        view.showSuccessNotification(message);
                        return result;
                    }
                    // All old-template jobs go to NotePrintService in one call, and its outcome
                    // becomes the result's success flag.
                    printResult = printSvr.createPrintJob(null, oldPrintJobs);
                    result.setSuccess(printResult);
                }
            }

            {
                // Final notification. On failure the message is still the default "send failed"
                // text, because no branch that reaches here changes it.
                if (printResult) {
                    message = ResManager.loadKDString(curLang, "打印请求发送成功。", "Print_7", "bos-noteprint");
                    result.setMessage(message);
                    view.showSuccessNotification(message);
                } else {
                    view.showErrorNotification(message);
                }
            }


        } catch (Exception e) {
            // Success is set false for every exception; business exceptions become a tip and all
            // others propagate.
            result.setSuccess(false);
            if (e instanceof KDBizException) {
                view.showTipNotification(e.getMessage());
            } else {
                // Compiles without a throws clause because the try block throws only unchecked
                // exceptions, which Java's precise rethrow allows.
                throw e;
            }
        }
        return result;
    }

    /**
     * Newer print path. It does no printer lookup, merging or classification: every job becomes
     * one task in a single PrintParam with the export type and BT printer taken from the
     * parameter. The service's task id is returned in the result's custom data under "taskId".
     */
    public static OperationResult doNewPrintOperation(IFormView view, PrintOperateParam param) {
        OperationResult result = new OperationResult();
        Lang curLang = RequestContext.get().getLang();
        String printLangStr = param.getLang();
        try {
            if (view instanceof IReportView) {
                String message = ResManager.loadKDString(curLang, "报表暂未提供打印功能。", "Print_0", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            List<PrintJob> printJobs = param.getPrintJobs();
            if (printJobs == null || printJobs.isEmpty()) {
                String message = ResManager.loadKDString(curLang, "无可打印数据。", "Print_2", "bos-noteprint");
                view.showTipNotification(message);
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            List<PrintTask> taskList = new ArrayList<>(printJobs.size());
            for (PrintJob job : printJobs) {
                PrintTask task = new PrintTask();
                task.setPkIds(job.getBillIds());
                task.setFormId(job.getFormId());
                task.setPageId(job.getPageId());
                task.setTplId(String.valueOf(job.getTemplateId()));
                task.setPrintType("billForm");
                taskList.add(task);
            }
            String lang = curLang.toString();
            if (StringUtils.isNotBlank(printLangStr)) {
                lang = printLangStr;
            }
            PrintParam printParam = new PrintParam();
            printParam.setPageId(taskList.get(0).getPageId());
            printParam.setPrintLang(lang);
            //新版本请求
            printParam.setExpType(param.getExpType().getCode());
            printParam.setTaskList(taskList);
            printParam.setBillFormId(param.getFormId());
            printParam.setCopyNum(param.getCopyNum());
            printParam.setExtParam(param.getExtParam());
            printParam.setPrinterId(param.getBtPrinter());
            BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
            //新版本执行
            String taskId = service.doPrint(null, printParam);
            // The only output of a successful call; no notification is shown on this path.
            result.setCustomData(Collections.singletonMap("taskId",taskId));
        } catch (Exception e) {
            result.setSuccess(false);
            if (e instanceof KDBizException) {
                view.showTipNotification(e.getMessage());
            } else {
                throw e;
            }
        }
        return result;

    }


    /**
     * 新打印组件打印
     *
     * @param param
     * @return
     */
    public static String printNewTpl(final PrintOperateParam param) {
        // Tasks come from printJobs when they are present, otherwise from the default template
        // plus pkIds; with neither, nothing is sent.
        List<PrintTask> taskList = new ArrayList<>(10);
        if (param.getPrintJobs() != null) {
            for (PrintJob job : param.getPrintJobs()) {
                PrintTask task = new PrintTask();
                task.setEntryPks(job.getBillEntityIds());
                task.setPkIds(job.getBillIds());
                task.setFormId(job.getFormId());
                task.setPageId(job.getPageId());
                task.setTplId(String.valueOf(job.getTemplateId()));
                task.setPrintType("billForm");
                taskList.add(task);
            }
        } else if (StringUtils.isNotBlank(param.getDefaultTplId())) {
            // Without bill keys, only the "report", "dynamic" and "querylist" print types go on.
            // Other types return the parameter's existing task id and print nothing.
            if (param.getPkIds().isEmpty() && !"report".equals(param.getPrintType()) && !"dynamic".equals(param.getPrintType())
                    && !"querylist".equals(param.getPrintType())) {
                return param.getPrintTaskId();
            }
            PrintTask task = new PrintTask();
            task.setPkIds(param.getPkIds());
            task.setPageId(String.valueOf(param.getPageId()));
            task.setFormId(String.valueOf(param.getFormId()));
            task.setTplId(param.getDefaultTplId());
            task.setPrintType(param.getPrintType());
            taskList.add(task);
        }
        // Nothing to print: the caller's task id is returned unchanged, and it may be null.
        if (taskList.isEmpty()) {
            return param.getPrintTaskId();
        }
        PrintParam printParam = new PrintParam();
        printParam.setPageId(taskList.get(0).getPageId());
        if (StringUtils.isBlank(param.getLang())) {
            printParam.setPrintLang(RequestContext.get().getLang().toString());
        } else {
            // Reads the field directly; this is the same value getLang returns.
            printParam.setPrintLang(param.lang);
        }
        // A missing export type defaults to "pdf".
        if (param.getExpType() == null) {
            //兼容旧的传参
            printParam.setExpType("pdf");
        } else {
            printParam.setExpType(param.getExpType().getCode());
        }
        printParam.setTaskList(taskList);
        printParam.setBillFormId(param.getFormId());
        printParam.setExtParam(param.getExtParam());
        BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
        // Passes the caller's task id along with the request and returns the id the service gives
        // back.
        return service.doPrint(param.getPrintTaskId(), printParam);
    }

    /**
     * 获取要打印的数据的id
     *
     * @param entityTypeId
     * @param newPrintJobs
     * @param oldPrintJobs
     * @return
     */
    public static Set<Object> recordPkIds(String entityTypeId, List<PrintJob> newPrintJobs, List<PrintJob> oldPrintJobs) {
        // A null entityTypeId gives an empty set whatever jobs are passed.
        Set<Object> billIds = new HashSet<>(16);
        if (null != entityTypeId) {
            if (null != newPrintJobs) {
                for (PrintJob job : newPrintJobs) {
                    billIds.addAll(job.getBillIds());
                }
            }
            if (null != oldPrintJobs) {
                for (PrintJob job : oldPrintJobs) {
                    billIds.addAll(job.getBillIds());
                }
            }
        }
        return billIds;
    }

    /**
     * 更新打印欄位
     *
     * @param entityTypeId
     * @param pkIds
     */
    public static void updatePrintCountField(String entityTypeId, List<Object> pkIds) {
        // Errors are logged and swallowed, so a failed print-count update never interrupts
        // printing.
        try {
            // Records the count under the OPERATE record model.
            PrintClientUtil.updatePrintCountField(entityTypeId, pkIds, PrintCountProp.PrintRecordModel.OPERATE);
        } catch (Exception e) {
            log.error(e);
        }
    }


    /**
     * 返回是否执行正常流程
     *
     * @param thisView   打印界面的页面视图
     * @param parentView 原始页面视图
     * @param operateKey
     * @param data       本次打印返回的数据
     * @return
     */
    public static boolean fireAfterDoPrint(IFormView thisView, IFormView parentView, String operateKey, Map<String, Object> data) {
        // With a blank operateKey no plugin is called and true is returned.
        Object printTaskId = data.get("taskId");
        if (StringUtils.isNotBlank(operateKey)) {
            FormShowParameter formShowParameter = thisView.getFormShowParameter();
            // The original print parameters are read from this view's custom parameter
            // "printParam"; the cast is unchecked.
            Map<String, Object> printParam = (Map<String, Object>) formShowParameter.getCustomParam("printParam");
            AfterDoPrintEventArgs.EventOption eventOption = new AfterDoPrintEventArgs.EventOption();
            eventOption.setOperateKey(operateKey);
            eventOption.setPrintParam(printParam);
            eventOption.setTaskId(String.valueOf(printTaskId));
            AfterDoPrintEventArgs afterDoPrintEventArgs = new AfterDoPrintEventArgs(parentView, eventOption);
            FormViewPluginProxy formViewPluginProxy = parentView.getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugIns = formViewPluginProxy.getPlugIns();
            // Plugins run in their registered order; non-print plugins are skipped, and the loop
            // stops as soon as a plugin clears doNext.
            for (IFormPlugin plugin : plugIns) {
                if (!afterDoPrintEventArgs.isDoNext()) {
                    break;
                }
                if (!(plugin instanceof IPrintOperatePlugin)) {
                    continue;
                }
                IPrintOperatePlugin printOperatePlugin = (IPrintOperatePlugin) plugin;
                printOperatePlugin.afterDoPrintOperation(afterDoPrintEventArgs);
            }
            // False tells the caller to stop its normal flow.
            return afterDoPrintEventArgs.isDoNext();
        }
        return true;
    }

    /**
     * Compares two workflow-parameter maps by size and then by each of map1's values against
     * map2's value under the same key, using null-safe equality. For example, {step:1} and
     * {step:1} are equal, and {step:1} and {step:2} are not.
     */
    private static boolean workflowMapEqual(Map<String, Object> map1, Map<String, Object> map2) {
        if (map1 == map2) {
            return true;
        }
        // A null map equals only another null map, which was caught by the reference check above.
        if ((map1 == null || map2 == null) || (map1.size() != map2.size())) {
            return false;
        }
        // Two empty maps are equal.
        if (map1.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!ObjectUtils.equals(value, map2.get(key))) {
                return false;
            }
        }
        return true;
    }


    /**
     * 按要打印的单据主键排序,并且把模板id和流程参数相同的合并为一个任务
     *
     * @param pkIds    要打印的多据主键
     * @param oriJobs 要打印任务列表
     * @return 排好序的打印任务列表
     */
    public static List<PrintJob> sortAndMergeJobs(List<Object> pkIds, List<PrintJob> oriJobs) {
        // With no reference order the jobs are returned unchanged, with no splitting or merging.
        if (pkIds == null || pkIds.isEmpty()) {
            return oriJobs;
        }
        if (oriJobs == null || oriJobs.isEmpty()) {
            return oriJobs;
        }
        //使用map做一下缓存
        Map<String, List<PrintJob>> printJobMap = new HashMap<>(oriJobs.size());
        //重新生成一个主键排好序的列表
        for (PrintJob j : oriJobs) {
            List<Object> billIdObjs = j.getBillIds();
            // Each source job is split into one single-bill job per bill id, copying every other
            // field, so the merge below can regroup bills in pkIds order.
            for (Object billId : billIdObjs) {
                PrintJob job = new PrintJob();
                ArrayList<Object> singlePkIds = new ArrayList<>();
                singlePkIds.add(billId);
                job.setBillEntityIds(j.getBillEntityIds());
                job.setBillIds(singlePkIds);
                job.setDataProvider(j.getDataProvider());
                job.setFormId(j.getFormId());
                job.setName(j.getName());
                job.setOrderBy(j.getOrderBy());
                job.setPageId(j.getPageId());
                job.setPrinterId(j.getPrinterId());
                job.setSample(j.isSample());
                job.setTemplateId(j.getTemplateId());
                job.setType(j.getType());
                job.setWorkFlowParams(j.getWorkFlowParams());
                // Jobs for the same bill stay in the order of the source jobs.
                List<PrintJob> printJobs = printJobMap.getOrDefault(String.valueOf(billId), new ArrayList<>(4));
                printJobs.add(job);
                printJobMap.put(String.valueOf(billId), printJobs);
            }
        }

        //临时保存当前主键和模板id以及流程参数的打印任务
        //合并流程参数和模板id相同的数据
        List<PrintJob> newPrintJobs = new ArrayList<>(oriJobs.size());
        // The job that the next compatible job merges into; only neighbours in the output are
        // merged.
        PrintJob lastJob = null;
        // Output follows pkIds order, and bills with no job in the map are skipped. With pkIds
        // [1,2,3], template A for bills 1 and 3 and template B for bill 2, the result is A[1],
        // B[2], A[3]; if all three used A, it would be A[1,2,3].
        for (Object pk : pkIds) {
            List<PrintJob> printJobs = printJobMap.get(String.valueOf(pk));
            if (printJobs == null || printJobs.isEmpty()) {
                continue;
            }
            for (PrintJob printJob : printJobs) {
                if (lastJob == null) {
                    lastJob = printJob;
                    newPrintJobs.add(printJob);
                    continue;
                }
                String lastTplId = String.valueOf(lastJob.getTemplateId());
                String curTplId = String.valueOf(printJob.getTemplateId());
                Map<String, Object> lastWorkFlowParams = lastJob.getWorkFlowParams();
                Map<String, Object> curWorkFlowParams = printJob.getWorkFlowParams();
                // Merging needs the same stringified template id and equal workflow parameters.
                if (StringUtils.equals(lastTplId, curTplId) && workflowMapEqual(lastWorkFlowParams, curWorkFlowParams)) {
                    // Adds to the single-bill list created above, so the source jobs' bill lists
                    // are not changed.
                    lastJob.getBillIds().addAll(printJob.getBillIds());
                } else {
                    lastJob = printJob;
                    newPrintJobs.add(printJob);
                }
            }
        }
        return newPrintJobs;
    }
    /**
     * 区分一下模板类型，新的放在newPrintJobs，老的放在oldPrintJobs中
     * @param printJobs 模板集合
     */
    public static Map<String,List<PrintJob>> classifyPrintJob(List<PrintJob> printJobs){
        // Null or empty input gives an empty map with neither key.
        if (CollectionUtils.isEmpty(printJobs)){
            return new HashMap<>(0);
        }
        List<Object> tplIds = printJobs.stream().map(item -> item.getTemplateId()).collect(Collectors.toList());
        // Loads the template management records whose PRINTTPLID is one of the jobs' template ids,
        // then maps each printtplid_id to its type.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl", "id,type,printtplid_id"
                , new QFilter[]{new QFilter("PRINTTPLID", "in", tplIds)});
        Map<String, String> config = new HashMap<>(16);
        for (DynamicObject obj : dynamicObjectMap.values()) {
            String type = obj.getString("type");
            String tplId = obj.getString("printtplid_id");
            config.put(tplId, type);
        }
        List<PrintJob> oldPrintJobs = new ArrayList<>();
        List<PrintJob> newPrintJobs = new ArrayList<>();
        for (PrintJob job : printJobs) {
            // Jobs whose template has no record, or has any type other than "B", are treated as
            // old-template jobs.
            String type = config.get(job.getTemplateId());
            if ("B".equals(type)) {
                newPrintJobs.add(job);
            } else {
                oldPrintJobs.add(job);
            }
        }
        // Always holds both keys when input was non-empty; doPrintOperation reads them by these
        // names.
        Map result = new HashMap(2);
        result.put("oldPrintJobs",oldPrintJobs);
        result.put("newPrintJobs",newPrintJobs);
        return result;
    }

    /**
     * 已废弃
     *
     * @param sortPkids 单据主键列表
     * @param taskList  打印任务列表
     * @return 空列表
     */
    @Deprecated
    public static List<PrintTask> sortAndMergeTasks(List sortPkids, List<PrintTask> taskList) {
        // Returns an empty list whatever is passed in.
        return Collections.emptyList();
    }

    /**
     * Mutable holder for print inputs. The constructors set the core fields and the rest come from
     * setters; nothing is validated.
     */
    public static class PrintOperateParam {

        private String pageId;
        private String formId;
        private String printTaskId;
        private String printType;
        private String defaultTplId;
        private String lang;

        private List<PrintJob> printJobs;
        private List<Object> pkIds;
        private Map<String, Object> extParam;

        private PrintWork.EXP_TYPE expType;

        /**
         * When blank, doPrintOperation reads it from the printer record; "B" selects client
         * printing.
         */
        private String serviceType;

        /**
         * Id of a bos_cloudprintmanage record, also passed to NotePrintService and, for client
         * printing, to the print service as text.
         */
        private Long printerId;

        /**
         * Printer id sent as-is by doNewPrintOperation.
         */
        private String btPrinter;

        /**
         * Defaults to 0 when not set, and is passed through to PrintParam unchanged.
         */
        private int copyNum;

        /**
         * Read by doPrintOperation only to choose the old-template client-printing outcome for
         * "print".
         */
        private String operateKey;



        public PrintOperateParam() {
        }

        /**
         * @param pageId       打印按钮所在控件id
         * @param formId       待打印单据视图id
         * @param printTaskId  执行列表打印的任务id
         * @param printType    打印类型
         * @param defaultTplId 默认模板，如果主键存在，请使用{@link #printJobs}参数指定模板id
         * @param pkIds        打印的单据主键
         * @param printJobs    需要打印的任务
         * @param extParam     额外参数
         */
        public PrintOperateParam(String pageId, String formId, String printTaskId, String printType, String defaultTplId, String lang,
                                 List<Object> pkIds, List<PrintJob> printJobs, Map<String, Object> extParam) {
            // Also sets lang and extParam. Neither constructor sets expType, serviceType,
            // printerId, btPrinter, copyNum or operateKey.
            this.pageId = pageId;
            this.formId = formId;
            this.lang = lang;
            this.printTaskId = printTaskId;
            this.printType = printType;
            this.defaultTplId = defaultTplId;
            this.printJobs = printJobs;
            this.pkIds = pkIds;
            this.extParam = extParam;
        }

        /**
         * @param pageId       打印按钮所在控件id
         * @param formId       待打印单据视图id
         * @param printTaskId  执行列表打印的任务id
         * @param printType    打印类型
         * @param defaultTplId 默认模板，如果主键存在，请使用{@link #printJobs}参数指定模板id
         * @param pkIds        打印的单据主键
         * @param printJobs    需要打印的任务
         */
        public PrintOperateParam(String pageId, String formId, String printTaskId, String printType, String defaultTplId,
                                 List<Object> pkIds, List<PrintJob> printJobs) {
            // Leaves lang and extParam null; a blank language later falls back to the request
            // language.
            this.pageId = pageId;
            this.formId = formId;
            this.printTaskId = printTaskId;
            this.printType = printType;
            this.defaultTplId = defaultTplId;
            this.printJobs = printJobs;
            this.pkIds = pkIds;
        }

        public String getOperateKey() {
            return operateKey;
        }

        public void setOperateKey(String operateKey) {
            this.operateKey = operateKey;
        }

        public String getPageId() {
            return pageId;
        }

        public String getFormId() {
            return formId;
        }

        public String getLang() {
            return lang;
        }

        public String getPrintTaskId() {
            return printTaskId;
        }

        public String getPrintType() {
            return printType;
        }

        public String getDefaultTplId() {
            return defaultTplId;
        }

        public List<PrintJob> getPrintJobs() {
            return printJobs;
        }

        public List<Object> getPkIds() {
            return pkIds;
        }

        public Map<String, Object> getExtParam() {
            return extParam;
        }

        public PrintWork.EXP_TYPE getExpType() {
            return expType;
        }

        public void setExpType(PrintWork.EXP_TYPE expType) {
            this.expType = expType;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public Long getPrinterId() {
            return printerId;
        }

        public void setPrinterId(Long printerId) {
            this.printerId = printerId;
        }

        public int getCopyNum() {
            return copyNum;
        }

        public void setCopyNum(int copyNum) {
            this.copyNum = copyNum;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setPrintJobs(List<PrintJob> printJobs) {
            this.printJobs = printJobs;
        }

        public void setPkIds(List<Object> pkIds) {
            this.pkIds = pkIds;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public void setExtParam(Map<String, Object> extParam) {
            this.extParam = extParam;
        }

        public String getBtPrinter() {
            return btPrinter;
        }

        public void setBtPrinter(String btPrinter) {
            this.btPrinter = btPrinter;
        }
    }

}
