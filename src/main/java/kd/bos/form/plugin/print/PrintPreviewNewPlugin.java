/*
 * Runs a print preview dialog for one print task. On creation it reads the task's page-image count
 * from a distributed cache and waits for the first image result. It then sizes and shows that
 * image, labels the page counter by the user's text direction, and pre-fills printer and copies
 * from a per-user setting keyed by the business form id. Task id, image count, current index and
 * layout direction are kept as strings in the page cache so that later click handlers can rebuild
 * paging state. Paging buttons move a 1-based index and reload the image, save writes printer and
 * copies back, client print validates, checks printer status and runs the print before closing,
 * and closing the dialog asks the print service to stop the task.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.IInteService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.business.designer.plugin.PrintResultPlugin;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * Listens for the printer field's F7 selection so the picker can be narrowed, and receives clicks
 * from the dialog buttons and from the image control it creates itself.
 */
public class PrintPreviewNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 分布式缓存,按 taskId + "_imagenum" 读取预览图片数量
     */
    private static final DistributeSessionlessCache distributeCache = AclAdapter.getCacheService()
            .getDistributeSessionlessCache("CachePrtRegion");
    private static final Log log = LogFactory.getLog(PrintPreviewNewPlugin.class);

    /**
     * Used as the form id when the print success is written to the operation log.
     */
    public static final String FORM_ID = "bos_clientpreview";
    public static final String PRINTER = "printer";
    public static final String COPY_NUM = "copynum";
    public static final String TASK_ID = "taskId";
    /**
     * Positional format, so the two page numbers can be swapped by argument order alone; arguments
     * 3 and 7 give "3/7".
     */
    private static final String pageNumFormat = "%1$s/%2$s";
    /**
     * Appended to the business form id to build the user-setting key, so each business form keeps
     * its own printer and copy count.
     */
    private static final String CONFIG_COMMON_SUFFIX = "_printsetting";

    private static final String PAGENUM_LB = "pagenum_lb";
    private static final String PREV_VT = "prev_vt";
    private static final String NEXT_VT = "next_vt";
    private static final String CLIENT_PREVIEW = "clientpreview";
    private static final String SAVE_SETTINGS = "savesettings";
    private static final String IMAGE_AP = "imageap";
    private static final String IMAGE_FLEX = "imageflex";

    /**
     * Page cache keys holding paging state as strings between requests.
     */
    private static final String CUR_INDEX = "curIndex";
    private static final String ATTACH_NUM = "attachNum";
    private static final String LAYOUT_DIRECT = "layoutDirect";

    /**
     * Custom parameter keys read from the form show parameter supplied by the caller.
     */
    public static final String PRINT_JOBS = "printJobs";
    public static final String SHOW_COPY_NUM = "showCopyNum";
    public static final String PK_IDS = "pkIds";

    /**
     * Outer box in pixels for the preview image; createImageAp subtracts twice the padding from
     * each side, leaving 672-120=552 wide and 532-40=492 high.
     */
    private static final int maxWidth = 672;
    private static final int maxHeight = 532;
    private static final int leftPadding = 60;
    private static final int topPadding = 20;

    /**
     * The image control is not registered here because it is created at runtime; onGetControl
     * attaches its click listener instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit printer = getControl(PRINTER);
        printer.addBeforeF7SelectListener(this);
        addClickListeners(PREV_VT, NEXT_VT, CLIENT_PREVIEW, SAVE_SETTINGS, "clientprint");
    }

    /**
     * Sets up the first preview page and the saved print settings when the dialog opens.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        //是否显示份数控件
        Boolean showCopyNum = (Boolean) getView().getFormShowParameter().getCustomParam(SHOW_COPY_NUM);
        // The caller must pass SHOW_COPY_NUM as a Boolean, because it is unboxed here.
        if (!showCopyNum) {
            getView().setVisible(false, "copynumlabelap", "copynumflexap");
        }
        String taskId = String.valueOf(getView().getFormShowParameter().getCustomParams().get(TASK_ID));
        // The task id is stored so that paging, printing and close handlers can rebuild attachment
        // ids from it.
        getPageCache().put(TASK_ID, taskId);
        // The cache holds the image count as a string; a missing entry or "0" takes the else
        // branch, which stores "0" so getAttachNum can still parse it.
        String imageNum = distributeCache.get(taskId + "_imagenum");
        int attachNum;
        if (imageNum != null && (attachNum = Integer.parseInt(imageNum)) != 0) {
            getPageCache().put(ATTACH_NUM, String.valueOf(attachNum));
            //有附件,启动轮询查找附件任务
            int curIndex = 1;
            Tuple<PrtTaskResult, PrtTaskResult.Attach>
                    tuple = PrtTaskResultServiceHelper.loopGetPrtResult(getTaskId() + curIndex, 60000);
            // On timeout, CUR_INDEX, layout direction, printer and copies are left unset. A later
            // next click then starts from index 0 and requests page 1.
            if (tuple.item2 == null) {
                //超时未找到
                return;
            }
            // The attachment's ext param is passed as the width-to-height ratio that createImageAp
            // uses for sizing.
            createImageAp(getControl(IMAGE_FLEX), taskId, curIndex, tuple.item2.getExtParam(),
                    maxWidth, maxHeight, leftPadding, topPadding);
            getPageCache().put(CUR_INDEX, "1");
            Label label = getControl(PAGENUM_LB);
            //默认为从左到右布局
            String layoutDirect = "ltr";
            // If the direction lookup fails, the error is logged and the default "ltr" is kept.
            try {
                IInteService inteService = ServiceFactory.getService(IInteService.class);
                layoutDirect = inteService.queryDirectionByLang(RequestContext.get().getLang().toString());
            } catch (Exception e) {
                log.error(e);
            }
            getPageCache().put(LAYOUT_DIRECT, layoutDirect);
            //分页
            if ("rtl".equalsIgnoreCase(layoutDirect)) {
                // Right-to-left puts the total first, so 5 pages shows "5/1".
                label.setText(String.format(pageNumFormat, attachNum, 1));
            } else {
                label.setText(String.format(pageNumFormat, 1, attachNum));
            }

            //打印机、份数
            Map<String, Object> settingMap = getPrintSetting();
            Object printerId = settingMap.get("printerid");
            if (printerId != null) {
                // A saved printer is restored only if it loads and its group service type is "B",
                // the same rule the F7 filter in beforeF7Select applies.
                DynamicObject cloudPrint = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(printerId.toString()), "bos_cloudprintmanage");
                if (cloudPrint != null && "B".equals(cloudPrint.getString("group.servicetype"))) {
                    this.getModel().setValue(PRINTER, settingMap.get("printerid"));
                }
            }
            Object copyNum = settingMap.get("copyNum");
            // The saved copy count is used only when the copy field is shown; otherwise the value
            // is reset to 1.
            if (copyNum != null && showCopyNum) {
                this.getModel().setValue(COPY_NUM, copyNum);
            } else {
                this.getModel().setValue(COPY_NUM, 1);
            }
        } else {
            getPageCache().put(ATTACH_NUM, "0");
        }
    }

    /**
     * Replaces the image in the container with one that downloads attachment taskId+curIndex. A
     * ratio above 1 fits the width, so 2 gives 552x276 with the defaults. Any other non-zero ratio
     * fits the height, so 0.5 gives 246x492. An empty or zero ratio leaves both sides at 0px.
     */
    public static void createImageAp(Container container, String taskId, int curIndex, String scaleValue,
                                     int maxWidth, int maxHeight, int leftPadding, int topPadding) {
        //通过下载附件的接口取图片
        String url = String.format("api/print/download.do?attachId=%s", taskId + curIndex);
        // The padding is removed on both sides, and only the local copies of the limits change.
        maxWidth -= leftPadding * 2;
        maxHeight -= topPadding * 2;
        int width = 0;
        int height = 0;
        double scale;
        if (!StringUtils.isEmpty(scaleValue) && (scale = Double.parseDouble(scaleValue)) != 0) {
            if (scale > 1) {
                height = (int) (maxWidth / scale);
                width = maxWidth;
            } else {
                width = (int) (maxHeight * scale);
                height = maxHeight;
            }
        }
        ImageAp imageAp = new ImageAp();
        imageAp.setKey(IMAGE_AP);
        imageAp.setImageKey(url);
        imageAp.setWidth(new LocaleString(width + "px"));
        imageAp.setHeight(new LocaleString(height + "px"));
        imageAp.setClickable(true);
        // The old image is deleted first so the container holds a single IMAGE_AP control when
        // pages are switched.
        container.deleteControls(IMAGE_AP);
        container.addControls(Collections.singletonList(imageAp.createControl()));
    }


    /**
     * The runtime image has no design-time control, so when the framework asks for IMAGE_AP, an
     * Image is built and bound to this view. This plugin is its click listener, which is how a
     * click on the picture reaches click().
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (IMAGE_AP.equals(e.getKey())) {
            Image image = new Image();
            image.setKey(IMAGE_AP);
            image.setView(getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    /**
     * Returns the current user's settings map parsed from JSON, or an empty mutable map when
     * nothing is saved, so the save handler can put values into it.
     */
    private Map<String, Object> getPrintSetting() {
        //读取当前用户的打印设置
        String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                getSettingKey());
        if (settingData != null) {
            return SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return new HashMap<>(0);
    }

    /**
     * A bizFormId of "x" gives the key "x_printsetting".
     */
    private String getSettingKey() {
        return getView().getFormShowParameter().getCustomParam("bizFormId") + CONFIG_COMMON_SUFFIX;
    }

    /**
     * Dispatches on the key of the clicked control.
     */
    @Override
    public void click(EventObject evt) {
        Control button = (Control) evt.getSource();
        String key = button.getKey();
        if (NEXT_VT.equals(key)) {
            // The image count is the upper bound for the next index.
            viewImage(nextPage(getAttachNum()));
        } else if (PREV_VT.equals(key)) {
            viewImage(prePage());
        } else if (SAVE_SETTINGS.equals(key)) {
            if (!validateSettings()) {
                return;
            }
            //读取控件数据,份数为空时不改现存储的份数
            Integer copyNum = (Integer) this.getModel().getValue(COPY_NUM);
            DynamicObject printer = (DynamicObject) this.getModel().getValue(PRINTER);
            Map<String, Object> settingMap = getPrintSetting();
            if (copyNum != null) {
                settingMap.put("copyNum", copyNum);
            }
            Object printerId = null;
            if (printer != null) {
                printerId = printer.getPkValue();
            }
            // The printer id is written even when null, which replaces any previously saved
            // printer.
            settingMap.put("printerid", printerId);
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                    getSettingKey(), SerializationUtils.toJsonString(settingMap));
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "PrintPreviewNewPlugin_0", "bos-noteprint"));
        } else if (IMAGE_AP.equals(key)) {
            // The picture viewer takes the download URLs of all pages and the current page
            // converted to a 0-based index.
            PrintResultPlugin.showPictureView(getView(), getSrcs(), Integer.parseInt(getPageCache().get(CUR_INDEX)) - 1);
        } else if ("clientprint".equals(key)) {
            if (!validateSettings()) {
                return;
            }
            PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();
            Object extParam = getView().getFormShowParameter().getCustomParam("extParam");
            // The caller may pass extParam as a JSON string; it is parsed and forwarded to the
            // print operation.
            if (StringUtils.isNotBlank(extParam)) {
                Map<String, Object> extParamMap = SerializationUtils.fromJsonString((String) extParam, Map.class);
                //bos_print_skip_pcfilter为true时提示后不能打印
                if ("true".equals(String.valueOf(extParamMap.get("bos_print_skip_pcfilter")))) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("所选数据不符合打印条件，不允许打印。", "AbstractPrint_28", "bos-noteprint"));
                    return;
                }
                param.setExtParam(extParamMap);
            }
            DynamicObject printer;
            // The printer is read again here because the value is needed to get its primary key.
            if ((printer = (DynamicObject) this.getModel().getValue(PRINTER)) == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
                return;
            }
            //客户端直接打印,先打印机状态检查
            param.setPrinterId((Long) printer.getPkValue());
            PrintClientUtil.CloudPrinter cloudPrint;
            // The chosen printer must also resolve to a cloud printer, otherwise the user is asked
            // to select one.
            if (param.getPrinterId() == null
                    || (cloudPrint = PrintClientUtil.getCloudPrinter(param.getPrinterId())) == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
                return;
            }

            PrintClientUtil.PrinterStatus printerStatus = PrintClientUtil.printerStatus(cloudPrint.getServiceN(),
                    cloudPrint.getPrinterName(), cloudPrint.getServiceType());
            // Only the offline and busy states stop the print; any other status continues.
            if (printerStatus == PrintClientUtil.PrinterStatus.offline) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint"));
                return;
            } else if (printerStatus == PrintClientUtil.PrinterStatus.busy) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前打印机繁忙，请稍后再试。", "ClientPreview_9", "bos-noteprint"));
                return;
            }
            List<Object> pkIds;
            // The primary keys are optional; when absent, print count updating is skipped after
            // success.
            if ((pkIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam(PK_IDS)) != null) {
                param.setPkIds(pkIds);
            }
            //语言
            String curLang = RequestContext.get().getLang().toString();
            // A language saved in the user's print setting takes precedence over the request
            // language.
            String printLangStr = (String) getPrintSetting().get("printlang");
            if (StringUtils.isNotBlank(printLangStr)) {
                curLang = printLangStr;
            }
            param.setLang(curLang);
            //printJobs
            Object printJobs = getView().getFormShowParameter().getCustomParam(PRINT_JOBS);
            if (printJobs != null) {
                // Print jobs arrive as a JSON list and are deserialized into PrintJob objects.
                param.setPrintJobs(SerializationUtils.fromJsonStringToList(printJobs.toString(), PrintJob.class));
            }
            //bizFormId
            String bizFormId = (String) getView().getFormShowParameter().getCustomParam("bizFormId");
            param.setFormId(bizFormId);

            //份数为空时默认为1
            Object copyNum = this.getModel().getValue(COPY_NUM);
            // An empty copy field prints one copy; otherwise the value is parsed from its string
            // form.
            if (copyNum == null) {
                param.setCopyNum(1);
            } else {
                param.setCopyNum(Integer.parseInt(copyNum.toString()));
            }

            OperationResult operationResult = PrintOperationHelper.doPrintOperation(this.getView(), param);
            // On failure nothing more happens here and the dialog stays open.
            if (operationResult.isSuccess()) {
                //关闭弹窗
                String parentPageId = getView().getFormShowParameter().getParentPageId();
                // The parent view is fetched without plugins so it can show the message and
                // receive the pending form actions before this dialog closes.
                IFormView parentView = getView().getViewNoPlugin(parentPageId);
                parentView.showSuccessNotification(operationResult.getMessage());
                // 返回打印结果
                getView().sendFormAction(parentView);
                getView().close();

                //打印次数
                if (pkIds != null) {
                    // The keys are copied into a new ArrayList before updating the print count
                    // field.
                    PrintOperationHelper.updatePrintCountField(bizFormId, new ArrayList(pkIds));
                }
                String appId = ServiceFactory.getService(FormService.class).getAppId(bizFormId);
                // The success log entry is recorded against the app that owns the business form.
                PrintOpLogUtils.addLog(appId, FORM_ID, bizFormId, PrintOpLogMsgEnum.PRINT_SUCEESS);
            }
        }
    }

    /**
     * Shared check for save and client print: a printer must be chosen.
     */
    private boolean validateSettings() {
        Object value = this.getModel().getValue(PRINTER);
        if (value == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint"));
            return false;
        }
        Integer copyNum = (Integer) this.getModel().getValue(COPY_NUM);
        // Copies must be between 1 and 100 inclusive; an empty copy number passes.
        if (copyNum != null && (copyNum > 100 || copyNum < 1)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("份数超出最大范围[1,100]。", "PrintPreviewNewPlugin_1", "bos-noteprint"));
            return false;
        }
        return true;
    }

    /**
     * Waits up to 5000 for the requested page. If the page is not found, the image, label and
     * CUR_INDEX all keep their old values, so the counter stays consistent with what is shown.
     */
    private void viewImage(int curIndex) {
        Label label = getControl(PAGENUM_LB);
        int attachNum = getAttachNum();
        Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(getTaskId() + curIndex, 5000);
        if (tuple.item2 != null) {
            createImageAp(getControl(IMAGE_FLEX), getTaskId(), curIndex, tuple.item2.getExtParam(),
                    maxWidth, maxHeight, leftPadding, topPadding);
            //分页
            if ("rtl".equalsIgnoreCase(getPageCache().get(LAYOUT_DIRECT))) {
                label.setText(String.format(pageNumFormat, attachNum, curIndex));
            } else {
                label.setText(String.format(pageNumFormat, curIndex, attachNum));
            }
            // The index is stored only after the image is replaced.
            getPageCache().put(CUR_INDEX, Integer.toString(curIndex));
        }
    }

    /**
     * Closing the dialog, including the close after a successful print, asks the print service to
     * stop this task id.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BosPrintService service = ServiceFactory.getService(BosPrintService.class);
        service.stopPrint(String.valueOf(getTaskId()));
    }

    private String getTaskId() {
        return getPageCache().get(TASK_ID);
    }

    /**
     * Relies on afterCreateNewData storing ATTACH_NUM on both of its branches before any early
     * return.
     */
    private int getAttachNum() {
        return Integer.parseInt(getPageCache().get(ATTACH_NUM));
    }

    /**
     * Builds download URLs for pages 1 to attachNum with the same pattern as createImageAp; 3
     * pages gives ids taskId1, taskId2 and taskId3.
     */
    private String[] getSrcs() {
        int attachNum = getAttachNum();
        String[] srcs = new String[attachNum];
        String taskId = getTaskId();
        for (int i = 0; i < attachNum; i++) {
            srcs[i] = String.format("api/print/download.do?attachId=%s", taskId + (i + 1));
        }
        return srcs;
    }

    /**
     * Advances one page but never past size, so index 3 with size 3 stays 3 and the same page is
     * reloaded. A missing index counts as 0 and returns 1.
     */
    private int nextPage(int size) {
        //返回值从1开始
        String index = getPageCache().get(CUR_INDEX);
        if (index == null) {
            index = "0";
        }

        int curIndex = Integer.parseInt(index);
        if (curIndex < size) {
            curIndex++;
        }
        return curIndex;
    }

    /**
     * Steps back one page but not below 1; a missing index counts as 0 and is returned unchanged
     * as 0.
     */
    private int prePage() {
        String index = getPageCache().get(CUR_INDEX);
        if (index == null) {
            index = "0";
        }
        int curIndex = Integer.parseInt(index);
        if (curIndex > 1) {
            curIndex--;
        }
        return curIndex;
    }

    /**
     * Narrows the printer picker to cloud printers whose group service type is "B" and to the base
     * data visible to the current org.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        if (PRINTER.equals(property.getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage",
                    RequestContext.get().getOrgId());
            // The new filters are appended to those already on the list parameter rather than
            // replacing them.
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("group.servicetype", "=", "B"));
            qFilters.add(orgFilter);
            // 左侧分组树只显示服务类型为B的分组
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("servicetype", "=", "B"));
        }
    }
}
