/*
 * Runs print, print-preview and Excel-export operations for bill, list, mobile, report and
 * dynamic-form views, and serves as their shared base. Before the operation runs,
 * beforeInvokeOperation gathers the primary keys and applies the print-center condition. It then
 * matches templates through TplMatcherUtil and lets every IPrintServiceFacade veto. It either
 * keeps the matched jobs in printJobs or opens a confirm or template-selection form and stops.
 * doPreview later takes those jobs and either opens a progress form or prints at once through
 * noTaskPrint, which sends new-style and old-style template jobs to separate helpers. After a
 * successful run, afterInvokeOperation writes print-log rows and an operation log. The user print
 * setting, printJobs and the bill-type error state are held on the instance between these calls.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.condition.PrintConditionUtils;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.api.facade.param.ShowMsg;
import kd.bos.print.api.facade.param.ShowMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherResult;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * Subclasses choose the concrete operation. The base class branches on them with checks such as
 * `this instanceof PrintPreview`, `this instanceof Print` and `this instanceof XlsPrint`.
 */
public abstract class AbstractPrint extends DefaultDynamicFormOperate {
    private static final Log log = LogFactory.getLog(AbstractPrint.class);
    // 审核状态的默认标志位
    private static final String AUDIT = "C";
    private static final String FORMID_PRINTLOG = "bos_print_logs";
    private static final String FORMID_BILLTYPE = "bos_billtype";
    /**
     * Bill type objects keyed by their primary key. isBillPrintenable fills this map each time it
     * loads a bill type from the cache.
     */
    protected Map<Long, DynamicObject> billTypeObjCache = new HashMap<Long, DynamicObject>();
    /**
     * Maps a bill primary key to its bill type id. getPrintenablePKIds and isBillPrintenable fill
     * it, and writePrintLog reads it for the billtype column. A bill that has no entry here is
     * logged with a null bill type.
     */
    protected Map<Object, Long> billidToBillTypeId = new HashMap<Object, Long>();
    /**
     * Collects messages about disabled bill types, audit-before-print failures and the maximum
     * print count across the deprecated printability checks.
     */
    protected StringBuilder errorMsg = new StringBuilder();
    /**
     * beforeInvokeOperation compares this against PrintTypes.Preview for the 100-bill confirmation
     * and against PrintTypes.Print for the printer check.
     */
    protected PrintTypes printTypes;
    /**
     * Last default printer read from the user print setting. It keeps its previous value when that
     * setting is empty.
     */
    protected Object dPrinter;
    /**
     * 是否需要弹出选择打印模板界面，默认false
     */
    protected boolean showSelectPrintForm = false;

    // 配置参数
    protected boolean turnOffPaging = false;// 不分页
    /**
     * Together with the other flags read in initialize, this is copied into getExtParamMap for the
     * print service.
     */
    protected boolean removeMargin = false;// 去除页边距
    protected boolean templateFormat = false;// 模板格式
    protected boolean sheets = false;// 当类型是Excel的时候，是否生成多个sheet

    /**
     * The value "2" forces the sheets flag to true in getExtParamMap, whatever the sheets field
     * holds.
     */
    protected String excelCreateType = "1";// 当类型是Excel的时候的生成方式，为2时生成多个sheet

    /**
     * Only exposed through getOtherId and setOtherId. setOtherId replaces the list reference
     * itself.
     */
    private List<Object> otherIds = new ArrayList<Object>();

    /**
     * Holds two sets, under the keys "billType" and "billNo". isBillPrintenable adds to them when
     * an audit check fails, and buildBillTypeErrorMsg turns them into one message.
     */
    Map<String, Set<String>> billTypeErrMsgMap = new HashMap<>(10);

    @Override
    protected OperationResult invokeOperation() {
        return super.invokeOperation();
    }

    @Override
    protected void afterOperationClose(OperationResult opResult) {
        super.afterOperationClose(opResult);
    }

    public List<Object> getOtherId() {
        return this.otherIds;
    }

    public void setOtherId(List<Object> otherids) {
        this.otherIds = otherids;
    }

    /**
     * The log switch has to be saved before super.initialize runs, because the value is
     * overwritten in opMeta. It is stored as the string form of the original value, so a missing
     * value becomes "null", and logEnable treats that as off.
     */
    @Override
    public void initialize(Map<String, Object> opMeta) {
        // 记录日志开关，并关闭基类的日志记录
        getParameter().put("logenable_logEnable", String.valueOf(opMeta.get("logEnable")));
        // Turns logging off in the base class; this class writes its own operation log in addLog,
        // and only when the saved switch is "true".
        opMeta.put("logEnable", false);
        super.initialize(opMeta);

        @SuppressWarnings("unchecked")
        Map<String, Object> parameters = (Map<String, Object>)opMeta.get("parameter");
        // Each flag value is unboxed from Boolean. A key that is present with a null or
        // non-Boolean value fails at the cast, while absent keys keep the field defaults.
        if (parameters != null) {
            if (parameters.containsKey("showSelectPrintForm")) {
                showSelectPrintForm = (boolean)parameters.get("showSelectPrintForm");
            }
            if (parameters.containsKey("turnoffpaging")) {
                turnOffPaging = (boolean)parameters.get("turnoffpaging");
            }
            if (parameters.containsKey("removemargin")) {
                removeMargin = (boolean)parameters.get("removemargin");
            }
            if (parameters.containsKey("templateformat")) {
                templateFormat = (boolean)parameters.get("templateformat");
            }
            if (parameters.containsKey("sheets")) {
                sheets = (boolean)parameters.get("sheets");
            }
        }
    }

    /**
     * Builds the extra parameters passed to the print service and the selection forms. Defaults
     * come from the fields, the operation parameter "extParam" can replace them, and option values
     * are merged in last.
     */
    protected Map<String, Object> getExtParamMap() {
        Map<String, Object> extParamMap = new HashMap<String, Object>(16);
        extParamMap.put("turnoffpaging", turnOffPaging);
        extParamMap.put("removemargin", removeMargin);
        extParamMap.put("templateformat", templateFormat);
        extParamMap.put("excelcreatetype", excelCreateType);
        // Example: excelCreateType "1" with sheets false gives false; excelCreateType "2" gives
        // true even when sheets is false.
        extParamMap.put("sheets", "2".equals(excelCreateType) || this.sheets);
        extParamMap.put("permId", getPermissionItemId());

        // Added only when the option carries the variable. Boolean.parseBoolean turns any text
        // other than "true" (in any letter case) into false.
        if (getOption().containsVariable("calculateTotalPage")) {
            extParamMap.put("calculateTotalPage",
                    Boolean.parseBoolean(getOption().getVariableValue("calculateTotalPage")));
        }

        // A non-empty map in the operation parameters replaces the defaults entirely;
        // turnoffpaging and the other field-based keys are then not merged in, and the later
        // putAll writes into that parameter map object itself.
        Object extParam = getParameter().get("extParam");
        if (extParam instanceof Map && !((Map<?, ?>)extParam).isEmpty()) {
            // 操作参数中有扩展参数时，使用操作参数中的扩展参数
            extParamMap = (Map<String, Object>)extParam;
        }

        // 获取扩展参数
        @SuppressWarnings("unchecked")
        Map<String, Object> extParamFromOption = getExtParamFromOption();
        // Option values are put last, so on a key clash they override both the defaults and the
        // operation parameter map.
        extParamMap.putAll(extParamFromOption);

        return extParamMap;
    }

    /**
     * 从option获取前端传递的扩展参数信息
     */
    protected Map<String, Object> getExtParamFromOption() {
        Map<String, Object> extParam = new HashMap<String, Object>(0);

        OperateOption option = getOption();
        if (option == null) {
            return extParam;
        }

        boolean containsVariable = option.containsVariable("extParam");
        if (!containsVariable) {
            return extParam;
        }

        String param = option.getVariableValue("extParam");
        if (StringUtils.isBlank(param)) {
            return extParam;
        }

        return SerializationUtils.fromJsonString(param, Map.class);
    }

    /**
     * Reads the printer id from the cached user print setting. When that setting is empty it
     * returns whatever dPrinter already held.
     */
    protected Object getDefaultPrinter() {
        Map<String, Object> printSetting = getPrintSetting();
        if (!printSetting.isEmpty()) {
            dPrinter = printSetting.get(PRINTERID);
        }
        return dPrinter;
    }

    /**
     * Fallback order: the user print setting, then the default template of the enabled preference
     * scheme, then the enabled default template in the template management table. Each later
     * source is consulted only while the value is still empty. The last step yields "" when no
     * default exists.
     */
    protected Object getDefaultTemplateId() {
        Map<String, Object> printSetting = getPrintSetting();
        if (!printSetting.isEmpty()) {
            dTemplateId = printSetting.get(TEMPLATEID);
        }
        if (ObjectUtils.isEmpty(dTemplateId)) {
            // 获取偏好打印方案的默认模板
            DynamicObject preferenceScheme = getEnableScheme();
            if (preferenceScheme != null) {
                dTemplateId = preferenceScheme.get("defaulttemplate");
            }
        }

        if (ObjectUtils.isEmpty(dTemplateId)) {
            dTemplateId = getDefaulttplInManangeTool(getEntityTypeId());
        }
        return dTemplateId;
    }

    /**
     * Lazily loaded per instance. An empty map means "not loaded", so a user with no stored
     * setting triggers a new lookup on every call.
     */
    private Map<String, Object> myPrintSetting = new HashMap<>(16);

    /**
     * Filled from the matcher result in beforeInvokeOperation. It is read by doPreview,
     * noTaskPrint, setPrintJob and the print log written after the operation.
     */
    private List<PrintJob> printJobs;

    /**
     * The setting key is the entity type id plus "_printsetting", stored per user. Long.parseLong
     * fails if the request user id is not numeric.
     */
    protected Map<String, Object> getPrintSetting() {
        if (myPrintSetting.isEmpty()) {
            String configKey = TplMatcherUtil.getEntityTypeId(getView()) + CFG_SUFFIX;
            String userId = RequestContext.get().getUserId();
            String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
            if (StringUtils.isNotBlank(settingData)) {
                myPrintSetting = SerializationUtils.fromJsonString(settingData, Map.class);
            }
        }

        return myPrintSetting;
    }

    protected List<PrintJob> getPrintJobs() {
        return printJobs;
    }

    /**
     * Shorthand for the selection form without the print-type choice.
     */
    private void showSelectPrintFormMethod(List<Object> unMatchBillIds, Set<String> matchFilterTemplateId,
        List<String> invisibleFilterTemplateId) {
        showSelectPrintFormMethod(false, unMatchBillIds, matchFilterTemplateId, invisibleFilterTemplateId);
    }

    /**
     * Opens the modal bos_selecttemplate form and passes it everything it needs to print on its
     * own: the form id, ordered primary keys, entry keys, extra parameters, log data and the
     * operation type.
     */
    private void showSelectPrintFormMethod(boolean isShowPrintType, List<Object> unMatchBillIds,
        Set<String> matchFilterTemplateId, List<String> invisibleFilterTemplateId) {
        String entityId = this.getEntityTypeId();
        List<Object> pkids = this.getPKIds();
        Map<String, Set<String>> entryPKs = null;
        // Reads the cached field directly rather than calling getPrintSetting, so entry keys are
        // sent only if the setting was loaded earlier.
        if ("true".equals(String.valueOf(myPrintSetting.get("selectentry")))) {
            entryPKs = TplMatcherUtil.getEntryPKs(getView());
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", entityId);
        param.setCustomParam("sortPkids", pkids);
        param.setCustomParam("entryPks", entryPKs);
        param.setCustomParam("extParam", SerializationUtils.toJsonString(getExtParamMap()));
        if (getOption().containsVariable("showprogressrowcount")) {
            param.setCustomParam("showprogressrowcount", getOption().getVariableValue("showprogressrowcount"));
        }
        String caption = "";

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        param.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());

        FormConfig fc = formShowParameter.getFormConfig();
        if (fc != null && fc.getCaption() != null) {
            caption = fc.getCaption().getLocaleValue();
        }
        param.setCustomParam("jobname", caption);

        // 存在未匹配上的单据id时，提示选择其他模板
        if (!unMatchBillIds.isEmpty()) {
            pkids = unMatchBillIds;
            setPrintJob(param);
            String text = "";
            if (this.getPKIds().size() == 1) {
                text = ResManager.loadKDString("由于打印条件未匹配成功，请选择其他可用的打印模板。", "AbstractPrint_2",
                    "bos-noteprint", new Object[0]);
            } else {
                text = ResManager.loadKDString("批量打印时，存在不满足条件的数据，请选择其他可用的打印模板。", "AbstractPrint_7",
                    "bos-noteprint", new Object[0]);
            }
            param.setCustomParam("text", text);
        }
        param.setCustomParam("invisibleFilterTemplateId", SerializationUtils.toJsonString(invisibleFilterTemplateId));
        param.setCustomParam("pkids", pkids);

        // getAppLogInfo returns null when op logging is cancelled, so the parameter is then
        // omitted.
        AppLogInfo appLogInfo = getAppLogInfo();
        if (appLogInfo != null) {
            param.setCustomParam("appLogInfo", SerializationUtils.toJsonString(appLogInfo));
        }
        PrintLogParam logParam = getPrintLogParam();
        if (logParam != null) {
            param.setCustomParam("printLogParam", SerializationUtils.toJsonString(logParam));
        }

        // Maps the operation type to the form's type parameter. Any type not listed here is sent
        // as "printpreview". Only "print" also passes the showSelectPrintForm flag.
        if ("printexportexcel".equals(getType())) {
            param.setCustomParam("type", "printexportexcel");
        } else if ("print".equals(getType())) {
            param.setCustomParam("type", "print");
            param.setCustomParam("showSelectPrintForm", showSelectPrintForm);
        } else if (PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode().equals(getType())) {
            // （客户端打印预览）
            param.setCustomParam("type", PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode());
        } else {
            param.setCustomParam("type", "printpreview");
        }

        param.setCustomParam("isShowPrintType", isShowPrintType);
        // The print-type choice is used when one bill matches several filter templates. The form
        // then also gets the matched jobs and the matched template ids.
        if (isShowPrintType) {
            setPrintJob(param);
            String text = ResManager.loadKDString("由于打印条件匹配多个模板，请选择打印方式。", "AbstractPrint_38", "bos-noteprint",
                new Object[0]);
            param.setCustomParam("text", text);
            param.setCustomParam("matchFilterTemplateId", SerializationUtils.toJsonString(matchFilterTemplateId));
        }

        getView().showForm(param);
    }

    /**
     * 设置打印任务参数
     */
    private void setPrintJob(FormShowParameter param) {
        if (printJobs == null || printJobs.isEmpty()) {
            return;
        }
        Map<String, List<PrintJob>> classifyPrintJob = classifyPrintJob(printJobs);
        List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
        if (!oldPrintJobs.isEmpty()) {
            param.setCustomParam("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
        }
        List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
        if (!newPrintJobs.isEmpty()) {
            param.setCustomParam("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
        }
    }

    /**
     * Reorders and merges the jobs to follow getPKIds before splitting them. noTaskPrint uses this
     * so that output follows the selection order.
     */
    protected Map<String, List<PrintJob>> classifySortPrintJob(List<PrintJob> printJobs) {
        printJobs = PrintOperationHelper.sortAndMergeJobs(getPKIds(), printJobs);

        return classifyPrintJob(printJobs);
    }

    protected Map<String, List<PrintJob>> classifyPrintJob(List<PrintJob> printJobs) {
        return PrintOperationHelper.classifyPrintJob(printJobs);
    }

    /**
     * Groups messages by type and joins each group with newlines, so each type produces a single
     * notification. Example: two ERROR messages "a" and "b" show one error notification "a\nb".
     * Types other than SUCCESS and ERROR appear as tips.
     */
    private void viewShowMsg(List<ShowMsg> showMsgList) {
        showMsgList.stream()
            .collect(
                Collectors.groupingBy(ShowMsg::getType, Collectors.mapping(ShowMsg::getMsg, Collectors.joining("\n"))))
            .forEach((type, msg) -> {
                if (ShowMsgEnum.SUCCESS == type) {
                    getView().showSuccessNotification(msg);
                } else if (ShowMsgEnum.ERROR == type) {
                    getView().showErrorNotification(msg);
                } else {
                    getView().showTipNotification(msg);
                }
            });
    }

    /**
     * The "showMsg" entry must be a List of ShowMsg. Nothing is shown when the entry is missing or
     * the list is empty.
     */
    private void resultMsgHandle(Map<String, Object> param) {
        // 如果有需要展示的消息,就进行展示
        Object showMsg;
        List<ShowMsg> showMsgList;
        if ((showMsg = param.get("showMsg")) != null && (showMsgList = (List<ShowMsg>)showMsg).size() > 0) {
            viewShowMsg(showMsgList);
        }
    }

    /**
     * 当点击打印或者打印预览时执行该方法
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        // The base checks run first; if they fail, no template work is done.
        boolean baseResult = super.beforeInvokeOperation(opResult);
        if (!baseResult) {
            return baseResult;
        }

        List<ShowMsg> showMsgs = new ArrayList<>(8);

        // Only preview operations consult the facades before matching. Each facade gets a fresh
        // parameter map with its own empty message list. The first refusal shows that facade's
        // messages and aborts. Accepted messages are held in showMsgs and shown only after
        // matching succeeds.
        if (this instanceof PrintPreview) {
            for (IPrintServiceFacade facade : PrtFacadeFactory.getAllPrtServiceFacades()) {
                Map<String, Object> param = new HashMap<>(8);
                param.put("pkIds", this.getPKIds());
                param.put("option", getOption());
                param.put("view", this.getView());
                param.put("parameter", this.getParameter());
                param.put("listSelectedData", this.getListSelectedData());
                param.put("entityTypeId", this.getEntityTypeId());
                param.put("entityId", this.getEntityId());
                param.put("operateKey", this.getOperateKey());
                param.put("showMsg", new ArrayList<ShowMsg>(8));
                if (!facade.beforeDoOperate(param)) {
                    log.info("IPrintServiceFacade 执行失败，class={},param={}", facade.getClass(), param);
                    resultMsgHandle(param);
                    return false;
                }
                showMsgs.addAll((Collection<? extends ShowMsg>)param.get("showMsg"));
            }
        }

        // Hook for subclasses. It runs before any print setting or template is read.
        initPrintSettingItem();
        // 动态表单（非打印操作）不走模板匹配逻辑
        if (isDynamicForm() && !(this instanceof Print)) {
            return true;
        }

        // resolveView fills the matcher's primary keys and context (bill parameter, default
        // printer, batch-select flag). Later steps read these from param and getContext.
        TplMatcherUtil tplMatcherUtil = new TplMatcherUtil(new TplMatcherParam());
        TplMatcherParam param = tplMatcherUtil.getParam();
        param.setOption(getOption());
        tplMatcherUtil.resolveView(this.getView());

        // Forced selection form: the form is opened with empty lists and true is returned. Because
        // the flag is set, afterInvokeOperation skips logging.
        if (showSelectPrintForm) {
            showSelectPrintFormMethod(new ArrayList<Object>(0), new HashSet<String>(0), new ArrayList<String>(0));
            return true;
        }
        List<Object> pkIds = param.getPkIds();
        // 移动端列表最多只能打印10张单据
        if (getView() instanceof MobileListView && pkIds.size() > 10) {
            this.getView().showTipNotification(ResManager
                .loadKDString("移动端列表最大支持打印10张单据。", "AbstractPrint_49", "bos-noteprint", new Object[0]));
            return false;
        }
        if (pkIds.size() > 50000) {
            this.getView().showTipNotification(
                ResManager.loadKDString("批量打印最大支持5万张单据。", "AbstractPrint_41", "bos-noteprint", new Object[0]));
            return false;
        }

        boolean isPrintReport = isPrintReport();
        // Reports have no primary keys, so an empty key list counts as "no data" only for
        // non-report views.
        boolean isNoPrintData = isPrintReport ? false : pkIds.size() == 0;
        if (isNoPrintData) {
            opResult.setSuccess(false);
            opResult.setMessage(ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", "bos-noteprint",
                new Object[0]));
            this.getView().showTipNotification(ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8",
                "bos-noteprint", new Object[0]));
            return false;
        }

        // A sourceName of MessageCallBackType marks the run as coming from a confirm dialog. The
        // 100-bill prompt is then skipped, and the CallBackType option selects which filtering
        // comes next.
        boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));

        if (!isConfirm) {
            // Example: previewing 101 bills asks for confirmation with callback NotForCondition
            // and stops; 100 bills or a print operation go straight on.
            boolean isNeedCofirm = isPrintReport ? false
                : printTypes == PrintTypes.Preview && pkIds.size() > 100 ? true : false;
            if (isNeedCofirm) {
                showPrintConfirm(
                    ResManager.loadKDString("您选择的单据已经超过100张，打印可能会有较长时间等待，是否继续？", "AbstractPrint_9",
                        "bos-noteprint", new Object[0]),
                    "NotForCondition", MessageBoxOptions.OKCancel);
                return false;
            }
        }
        String callBackType = "";
        if (getOption().getVariables().containsKey("CallBackType")) {
            callBackType = getOption().getVariableValue("CallBackType");
        }
        String entityId = this.getEntityTypeId();

        // The print-center condition is applied on a first pass, or after the NotForCondition
        // confirmation. After a ForCondition confirmation the filtering at the next block is used
        // instead.
        if (!isConfirm || "NotForCondition".equals(callBackType)) {
            // 按打印中心一级打印条件过滤
            DynamicObject obj = tplMatcherUtil.getContext().getBillParameter();
            String printcondition = null;
            if (obj != null) {
                printcondition = obj.getString("printconditionvalue");
            }
            if (StringUtils.isNotBlank(printcondition)) {
                // When a subclass skips the condition, a full mismatch prints every bill and sets
                // bos_print_skip_pcfilter, which noTaskPrint later forwards. A partial match asks
                // the user and stops.
                if (skipPrintCondition(printcondition)) {
                    List<Object> filterPKIds = tplMatcherUtil.filterByBillParameterCondition(printcondition);
                    if (filterPKIds.isEmpty()) {
                        // 全部不满足打印条件时，跳过条件过滤并记录标志
                        filterPKIds = pkIds;
                        param.getOption().setVariableValue("bos_print_skip_pcfilter", "true");
                    } else if (pkIds.size() > filterPKIds.size()) {
                        showPrintConfirm(
                            ResManager.loadKDString(
                                "批量打印时，所选数据中存在部分数据不满足打印条件，将只打印满足打印条件的数据，请确认是否继续打印", "AbstractPrint_29",
                                "bos-noteprint", new Object[0]),
                            "ForCondition", MessageBoxOptions.YesNo);
                        return false;
                    }
                    pkIds = filterPKIds;
                    param.setPkIds(pkIds);
                } else {
                    // Without skipping, a full mismatch is refused. Example: 5 selected with 3
                    // matching shows the ForCondition prompt; 5 selected with 0 matching shows the
                    // error and fails the result.
                    List<Object> filterPKIds = tplMatcherUtil.filterByBillParameterCondition(printcondition);
                    if (filterPKIds.isEmpty()) {
                        String errMsg = ResManager.loadKDString("所选数据不符合打印条件，不允许打印。", "AbstractPrint_28",
                            "bos-noteprint", new Object[0]);
                        opResult.setSuccess(false);
                        opResult.setMessage(errMsg);
                        this.getView().showTipNotification(errMsg);
                        return false;
                    }
                    if (pkIds.size() > filterPKIds.size()) {
                        showPrintConfirm(
                            ResManager.loadKDString(
                                "批量打印时，所选数据中存在部分数据不满足打印条件，将只打印满足打印条件的数据，请确认是否继续打印", "AbstractPrint_29",
                                "bos-noteprint", new Object[0]),
                            "ForCondition", MessageBoxOptions.YesNo);
                        return false;
                    }
                    pkIds = filterPKIds;
                }
            }
        }

        // After the user accepts the ForCondition prompt, only bills that satisfy the bill
        // parameter condition stay in pkIds.
        if ("ForCondition".equals(callBackType)) {
            // 确认继续打印后，只保留满足打印条件的数据
            String billParameterCondition = tplMatcherUtil.getBillParameterCondition();
            if (StringUtils.isNotBlank(billParameterCondition)) {
                pkIds = tplMatcherUtil.filterByBillParameterCondition(billParameterCondition);
            }
        }

        // Copies the progress threshold onto the view's show parameter so that later progress
        // decisions can see it.
        if (getOption().containsVariable("showprogressrowcount")) {
            this.getView().getFormShowParameter().setCustomParam("showprogressrowcount",
                getOption().getVariableValue("showprogressrowcount"));
        }

        TplMatcherResult matcherResult = tplMatcherUtil.runTplMatcher();

        // 模板匹配后触发的事件
        Map<String, Object> params = new HashMap<>(2);
        params.put("matcherResult", matcherResult);
        params.put("showMsg", showMsgs);
        params.put("pkIds", pkIds);
        params.put("option", getOption());
        params.put("view", this.getView());
        params.put("parameter", this.getParameter());
        params.put("listSelectedData", this.getListSelectedData());
        params.put("entityTypeId", this.getEntityTypeId());
        params.put("entityId", this.getEntityId());
        params.put("operateKey", this.getOperateKey());
        params.put("operateType", this.getType());

        // Any facade can still veto after matching. The first false shows the messages gathered so
        // far in params and aborts.
        for (IPrintServiceFacade facade : PrtFacadeFactory.getAllPrtServiceFacades()) {
            if (!facade.afterMather(params)) {
                log.info("IPrintServiceFacade 执行失败，class={},param={}", facade.getClass(), params);
                resultMsgHandle(params);
                return false;
            }
        }

        // 没有前置拦截，就直接展示消息
        viewShowMsg(showMsgs);

        // Matched jobs are kept on the instance for doPreview, noTaskPrint and the print log.
        printJobs = matcherResult.getMatchPrintJob();
        if (myPrintSetting.isEmpty()) {
            myPrintSetting = getPrintSetting();
        }
        // With the selectentry setting, each job gets the entry keys selected in the view, so only
        // those entries print.
        if ("true".equals(String.valueOf(myPrintSetting.get("selectentry")))) {
            Map<String, Set<String>> entryPKs = TplMatcherUtil.getEntryPKs(getView());
            for (PrintJob printJob : printJobs) {
                printJob.setBillEntityIds(entryPKs);
            }
        }
        // 匹配模板的逻辑
        int endMatchLevel = matcherResult.getEndMatchLevel();

        List<Object> unMatchBillIds = matcherResult.getUnMatchBillIds();

        if (1 == endMatchLevel) {
            // 打印时必须设置默认打印机
            String defaultPrinter = tplMatcherUtil.getContext().getDefaultPrinter();
            // In this branch, printing requires a default printer in the matcher context. Preview
            // and export do not.
            if ("print".equals(getType())
                && (defaultPrinter == null || StringUtils.isBlank(defaultPrinter))) {
                this.getView().showTipNotification(ResManager.loadKDString("没有设置打印机，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_6",
                    "bos-noteprint", new Object[0]));
                return false;
            }
            List<String> unUseTempIds = matcherResult.getUnUseTempIds();
            IFormView view = this.getView();
            String printType = this.getType();
            view.getFormShowParameter().setCustomParam("extParam", SerializationUtils.toJsonString(getExtParamMap()));
            // Unmatched bills open the selection form without the print-type choice, and the
            // operation stops.
            if (!CollectionUtils.isEmpty(unMatchBillIds)) {
                PrintConditionUtils.showSelectPrintNew(view, entityId, printType, printJobs, unMatchBillIds, unUseTempIds,
                    new LinkedHashSet(0), false, showSelectPrintForm, pkIds);
                return false;
            }

            // One bill with more than one matched job opens the selection form, which offers the
            // print-type choice and each distinct matched template id.
            if (!CollectionUtils.isEmpty(pkIds) && pkIds.size() == 1 && !CollectionUtils.isEmpty(printJobs)
                && printJobs.size() > 1) {
                Set<String> matchIds = new LinkedHashSet<String>(16);
                for (PrintJob job : printJobs) {
                    matchIds.add(String.valueOf(job.getTemplateId()));
                }
                PrintConditionUtils.showSelectPrintNew(view, entityId, printType, printJobs, unMatchBillIds, unUseTempIds,
                    matchIds, true, showSelectPrintForm, pkIds);
                return false;
            }

            // 有错误信息时提示
            if (null != matcherResult.getErrorMsg() && matcherResult.getErrorMsg().length() > 0) {
                this.getView().showTipNotification(matcherResult.getErrorMsg().toString());
                return false;
            }

            // Batch template selection replaces the direct run even when all checks pass.
            if (tplMatcherUtil.getContext().isBatchSelectTpl()) {
                // 批量选择模板
                batchSelectTplShowForm(pkIds, entityId, unMatchBillIds, unUseTempIds, view, printType);
                return false;
            }
            return true;
        } else if (2 == endMatchLevel) {
            // 批量选择模板
            if (tplMatcherUtil.getContext().isBatchSelectTpl()) {
                batchSelectTplShowForm(pkIds, entityId, unMatchBillIds, matcherResult.getUnUseTempIds(),
                    this.getView(), this.getType());
                return false;
            }
        }

        // 存在未匹配上的单据id
        if (!unMatchBillIds.isEmpty()) {
            showSelectPrintForm = true;
            showSelectPrintFormMethod(unMatchBillIds, matcherResult.getMatchFilterTemplateId(),
                matcherResult.getInvisibleFilterTemplateId());
            return false;
        }

        // 是否有默认打印模板
        StringBuilder errorMsg = matcherResult.getErrorMsg();
        // 是否存在未设置模板的打印任务
        boolean hasEmptyTemplate = printJobs.stream().anyMatch(p -> StringUtils.isBlank(p.getTemplateId()));
        // A missing template is reported only when no earlier error exists. The text depends on
        // the template table: if it has any template for the form, the user is asked to choose one
        // (with mobile and PC wording); if it has none, the user is sent to the administrator.
        if (errorMsg.length() == 0 && (hasEmptyTemplate || printJobs.isEmpty())) {
            if (existAnyTplInManageTool(this.getEntityTypeId())) {
                // 移动端提示
                if (this.getView() instanceof IMobileView) {
                    errorMsg.append(
                        ResManager.loadKDString("没有设置打印模板，请通过“打印设置”设置。", "AbstractPrint_3", "bos-noteprint", new Object[0]));
                } else {
                    errorMsg.append(ResManager.loadKDString("没有设置打印模板，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_4",
                        "bos-noteprint", new Object[0]));
                }
            } else {
                // 该单据没有可用模板
                errorMsg
                    .append(ResManager.loadKDString("无打印模板，请联系管理员在【维护打印模板】新增模板。", "AbstractPrint_43", "bos-noteprint",
                        new Object[0]));
            }
        }

        // 校验关联模板是否已被删除
        checkDeletedTemplates: if (errorMsg.length() == 0) {
            List<Object> tpls = printJobs.stream().map(pj -> pj.getTemplateId()).collect(Collectors.toList());
            HashSet<Object> uniqueTplIds = new HashSet<>(tpls);
            for (Object t : uniqueTplIds) {
                boolean isExist = isExistTplInManangeTool(t);
                // 有一个不存在就结束判断
                if (!isExist) {
                    errorMsg.append(ResManager.loadKDString("打印模板已被删除，请在“打印”->“打印设置”中重新设置。", "AbstractPrint_5",
                        "bos-noteprint", new Object[0]));
                    break checkDeletedTemplates;
                }
            }
        }

        // 是否有默认打印机
        if (errorMsg.length() == 0 && printTypes == PrintTypes.Print) {
            // 是否存在未设置打印机的打印任务
            boolean hasEmptyPrinter = printJobs.stream().anyMatch(p -> StringUtils.isBlank(p.getPrinterId()));
            if (hasEmptyPrinter) {
                errorMsg.append(ResManager.loadKDString("没有设置打印机，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_6",
                    "bos-noteprint", new Object[0]));
            }
        }

        if (errorMsg.length() > 0) {
            opResult.setSuccess(false);
            opResult.setMessage(errorMsg.toString());
            this.getView().showTipNotification(errorMsg.toString());
            return false;
        }

        // 单张单据匹配到多个模板时，弹窗选择打印模板
        if (pkIds.size() == 1 && (this instanceof Print || this instanceof PrintPreview || this instanceof XlsPrint)
            && matcherResult.getMatchFilterTemplateId().size() > 1) {
            showSelectPrintFormMethod(true, matcherResult.getUnMatchBillIds(), matcherResult.getMatchFilterTemplateId(),
                matcherResult.getInvisibleFilterTemplateId());
            return false;
        }

        // The result can already be failed here if permission checks filtered out data earlier.
        // The failure is reported through doFailCheckRight and logged.
        if (!opResult.isSuccess()) {
            // 执行至此操作权限可能过滤了一些数据
            doFailCheckRight(opResult);
            opResult.setSuccess(false);
            getOperateLog().info("FormOperate.beforeInvokeOperation: no right return");
            return false;
        }

        return true;
    }

    /**
     * Groups jobs by template id and finds the templates whose jobs cover every selected bill.
     * Example: keys {1,2}, template A covering {1,2} and B covering {1} offers only A. When no
     * template covers all bills, the form opens in all-print mode with no matched ids.
     */
    private void batchSelectTplShowForm(List<Object> pkIds, String entityId, List<Object> unMatchBillIds,
        List<String> unUseTempIds, IFormView view, String printType) {
        // 判断一张模板能不能满足所有单据
        Map<String, Set<Object>> tplId2PkIdMap = new HashMap<>(printJobs.size());
        printJobs.stream().collect(Collectors.groupingBy(job -> String.valueOf(job.getTemplateId()), Collectors.toList()))
            // 模板对应的单据id set集合
            .forEach((tplId, jobs) -> {
                Set<Object> ids =
                    jobs.stream().flatMap(m -> m.getBillIds().stream()).collect(Collectors.toSet());
                tplId2PkIdMap.put(tplId, ids);
            });

        Set<Object> pkIdSet = new HashSet<>(pkIds);
        Set<String> matchIds =
            tplId2PkIdMap.entrySet().stream().filter(f -> f.getValue().containsAll(pkIdSet))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        if (matchIds.size() > 0) {
            PrintConditionUtils.showSelectPrintNew(view, entityId, printType, printJobs, unMatchBillIds,
                unUseTempIds, matchIds, true, showSelectPrintForm, pkIds);
        } else {
            PrintConditionUtils.SelectTplParam selectTplParam = new PrintConditionUtils.SelectTplParam();
            selectTplParam.setView(view);
            selectTplParam.setEntityId(entityId);
            selectTplParam.setType(printType);
            selectTplParam.setJobs(printJobs);
            selectTplParam.setUnMatchBillIds(unMatchBillIds);
            selectTplParam.setUnUseTempIds(unUseTempIds);
            selectTplParam.setMatchFilterTemplateId(new LinkedHashSet<>(0));
            selectTplParam.setShowPrintType(true);
            selectTplParam.setShowSelectPrintForm(showSelectPrintForm);
            selectTplParam.setSortPkIds(pkIds);
            // 全部打印
            selectTplParam.setAllPrint(true);
            PrintConditionUtils.showSelectPrintNew(selectTplParam);
        }
    }

    private void showPrintConfirm(String description, String callBackType, MessageBoxOptions boxOptions) {
        // The confirm callback goes to this operation under the id "contentChange". CallBackType
        // is stored in the operate option, and beforeInvokeOperation reads it when the operation
        // runs again.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
        Map<String, String> operateOption = new HashMap<>();
        operateOption.put("CallBackType", callBackType);
        confirmCallBacks.setOperateOption(operateOption);
        this.getView().showConfirm(description, boxOptions, getConfirmTypes(), confirmCallBacks);
    }

    /**
     * 跳过打印中心一级打印条件， 子类重写
     */
    protected boolean skipPrintCondition(String printCondition) {
        return false;
    }

    /**
     * 该条件是否是打印次数条件
     */
    protected final boolean printConditionWithPrintCount(String printCondition) {
        if (StringUtils.isBlank(printCondition)) {
            return false;
        }
        Map<String, Object> conditionMap = SerializationUtils.fromJsonString(printCondition, Map.class);
        return "true".equals(String.valueOf(conditionMap.get("withpcfield")))
            && "true".equals(String.valueOf(conditionMap.get("vendprintcount")));
    }

    /**
     * 描述：供客户化重写，在此方法初始化打印设置相关
     */
    protected void initPrintSettingItem() {
    }

    private boolean isPrintReport() {
        boolean isPrintReport = false;
        if (getView() instanceof IReportView) {
            isPrintReport = true;
        }
        return isPrintReport;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        if (opResult.isSuccess() && !showSelectPrintForm) {
            boolean isContainBillType = this.isContainBillType();
            if (isContainBillType) {
                this.writePrintLog(this.printJobs);
            }
            addLog();
        }
        super.afterInvokeOperation(opResult);
    }

    /**
     * Reads the switch saved by initialize. Only the exact string "true" enables logging.
     */
    private boolean logEnable() {
        return "true".equals(getParameter().get("logenable_logEnable"));
    }

    protected void addLog() {
        if (!logEnable()) {
            return;
        }
        PrintLogParam logParam = getPrintLogParam();
        AppLogInfo appLogInfo = getAppLogInfo();
        PrintOpLogUtils.addOpLog(logParam, appLogInfo);
    }

    /**
     * Returns null when op logging is cancelled. The description includes the bill number only
     * when one is found, for example a single selected list row.
     */
    private AppLogInfo getAppLogInfo() {
        if (PrintOpLogUtils.cancelOpLog()) {
            return null;
        }
        String billNo = getBillNo();
        String desc = "";
        if (StringUtils.isNotBlank(billNo)) {
            desc = String.format(ResManager.loadKDString("编号%1$s，%2$s成功。", "AbstractPrint_44", "bos-noteprint", new Object[0]), billNo,
                String.valueOf(getOperateName()));
        } else {
            desc = String.format(ResManager.loadKDString("%s成功。", "AbstractPrint_39", "bos-noteprint", new Object[0]),
                String.valueOf(getOperateName()));
        }
        return PrintOpLogUtils.buildLogInfo(getView(), String.valueOf(getOperateKey()), // 操作ID
            String.valueOf(getOperateName() == null ? "" : getOperateName().getLocaleValue_zh_CN()), // 操作描述
            billNo);
    }

    /**
     * On lists the number is read only when exactly one row is selected, so multi-selection gives
     * "". Any exception is logged and also gives "".
     */
    private String getBillNo() {
        String billNo = "";
        try {
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
            if (getView() instanceof IListView) {
                ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
                if (selectedRows.size() == 1) {
                    billNo = selectedRows.get(0).getBillNo();
                }
            } else {
                billNo = fieldValueReader.getBillNo(null);
            }
            return billNo;
        } catch (Exception e) {
            log.error(e);
            return "";
        }
    }

    /**
     * Pairs each primary key with its bill number for the print operation log.
     */
    private PrintLogParam getPrintLogParam() {
        PrintLogParam logParam = new PrintLogParam();
        logParam.setEntityId(this.getFormId());
        logParam.setOpName(String.valueOf(this.getOperateName()));
        logParam.setPkBillNoMap(getPKIdBillNoMap());
        return logParam;
    }

    /** 当前视图是否为动态表单 */
    protected final boolean isDynamicForm() {

        boolean isDynamicForm = false;
        if (this.getView() instanceof IListView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IReportView) {
            isDynamicForm = false;
        } else if (this.getView() instanceof IMobileView) {
            if (this.getView() instanceof MobileFormView) {
                isDynamicForm = true;
            } else {
                isDynamicForm = false;
            }
        } else if (this.getView() instanceof IBillView) {
            isDynamicForm = false;
        } else {
            isDynamicForm = true;
        }
        return isDynamicForm;
    }

    /**
     * A mobile list takes the entity type id from its config. Every other mobile view must carry a
     * MobileBillShowParameter, or the cast fails. Desktop lists use their bill form id.
     */
    protected String getFormId() {
        String id = this.getView().getFormShowParameter().getFormId();
        if (this.getView() instanceof IMobileView) {
            if ((this.getView() instanceof IMobileListView)) {
                MobileListShowParameter mobileList =
                    (MobileListShowParameter)this.getView().getFormShowParameter();
                id = mobileList.getFormConfig().getEntityTypeId();
                return id;
            }
            MobileBillShowParameter mobileBill =
                    (MobileBillShowParameter) this.getView().getFormShowParameter();
            id = mobileBill.getFormConfig().getEntityTypeId();
        } else if (this.getView() instanceof IListView) {
            id = ((ListView)this.getView()).getBillFormId();
        }
        return id;
    }

    /**
     * Desktop lists read the id from ListView, so any IListView here must be a ListView. Mobile
     * and other views use the form config.
     */
    protected String getEntityTypeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
        if (this.getView() instanceof IMobileView) {
            entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
        } else if (this.getView() instanceof IListView) {
            entityTypeId = ((ListView)this.getView()).getEntityTypeId();
        }
        return entityTypeId;
    }

    /**
     * Merges bill ids from all jobs into a set, so a bill printed by several templates is counted
     * once per call.
     */
    protected void updatePrintCountField(List<PrintJob> jobs) {
        if (jobs == null) {
            return;
        }
        String formId = getEntityTypeId();
        Set<Object> billIds = new HashSet<>(16);
        for (PrintJob job : jobs) {
            billIds.addAll(job.getBillIds());
        }
        PrintOperationHelper.updatePrintCountField(formId, billIds.stream().collect(Collectors.toList()));
    }

    /**
     * 单据是否设定单据类型信息
     */
    protected boolean isContainBillType() {
        IFormView view = this.getView();
        BillEntityType billDT = null;
        if (view instanceof IListView) {
            if (view instanceof MobileListView) {
                String billFormId = ((MobileListView)view).getEntityTypeId();
                billDT = (BillEntityType)EntityMetadataCache.getDataEntityType(billFormId);
                // 单据类型字段非空才记录日志
                return StringUtils.isNotBlank(billDT.getBillType());
            } else {
                String billFormId = ((ListView)view).getEntityTypeId();
                billDT = (BillEntityType)EntityMetadataCache.getDataEntityType(billFormId);
                // 单据类型字段非空才记录日志
                return StringUtils.isNotBlank(billDT.getBillType());
            }
        } else if (view instanceof IBillView) {
            billDT = (BillEntityType)view.getModel().getDataEntityType();
            // 单据类型字段非空才记录日志
            return StringUtils.isNotBlank(billDT.getBillType());
        }
        return false;
    }

    /**
     * 获取可打印的单据主键
     */
    @Deprecated
    protected List<Object> getPrintenablePKIds() {
        IFormView view = this.getView();
        List<Object> printEnableIds = new ArrayList<Object>();
        // 使用实体id获取元数据
        String entityTypeId = getEntityTypeId();
        BillEntityType billDT = (BillEntityType)EntityMetadataCache.getDataEntityType(entityTypeId);
        String billTypeFieldKey = billDT.getBillType();
        String billStatusFieldKey = billDT.getBillStatus();
        // 是否满足打印条件
        DynamicObject obj = ParameterReader.getBillParameter(entityTypeId);
        String printcondition = null;
        if (obj != null) {
            printcondition = obj.getString("printconditionvalue");
        }
        // 过滤掉不满足打印的单据
        if (StringUtils.isNotBlank(printcondition)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(printcondition, FilterCondition.class);
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
            filterBuilder.buildFilter(true);
            QFilter qfFormBillParameter = filterBuilder.getQFilter();
            if (qfFormBillParameter != null) {
                // Limits the cached load to the currently selected primary keys. The returned
                // order follows the loaded map.
                QFilter[] filters = new QFilter[] {qfFormBillParameter, new QFilter(dt.getPrimaryKey().getName(), "in", getPKIds())};
                Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityTypeId, filters);
                printEnableIds = filterObjs.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                Iterator<Map.Entry<Object, DynamicObject>> filterObjsIt = filterObjs.entrySet().iterator();
                while (filterObjsIt.hasNext()) {
                    Map.Entry<Object, DynamicObject> entry = filterObjsIt.next();
                    Object key = entry.getKey();
                    DynamicObject dynamicObject = entry.getValue();
                    if (StringUtils.isNotBlank(billTypeFieldKey)) {
                        DynamicObject billType = dynamicObject.getDynamicObject(billTypeFieldKey);
                        if (billType != null) {
                            billidToBillTypeId.put(key, Long.parseLong(billType.getPkValue().toString()));
                        }
                    }
                }
                return printEnableIds;
            }
        }
        // 需要同时有单据类型和单据状态字段
        if (StringUtils.isNotBlank(billStatusFieldKey) && StringUtils.isNotBlank(billTypeFieldKey)) {
            // 判断是否审核后打印是否限制
            if (view instanceof IListView) {
                // A bill whose status is blank has no entry in this map, so its status is null,
                // and isBillPrintenable treats that as printable.
                Map<Object, String> pkStatusMap = getBillPkAndStatusMap(billStatusFieldKey);
                ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
                Set<String> billNos = new HashSet<>();
                Set<Object> pks = new HashSet<>();
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    Object pkValue = listSelectedRow.getPrimaryKeyValue();
                    Long billTypeId = listSelectedRow.getBillTypeID();
                    String billStatus = pkStatusMap.get(pkValue);
                    String billNo = listSelectedRow.getBillNo();
                    // 跳过重复的主键
                    if (pks.contains(pkValue)) {
                        continue;
                    }
                    pks.add(pkValue);
                    // Rows without a bill type id are printable without any check.
                    if (billTypeId == null || this.isBillPrintenable(billTypeId, billStatus, pkValue, billNo)) {
                        // 避免重复添加同一个id
                        if (!printEnableIds.contains(pkValue)) {
                            printEnableIds.add(pkValue);
                        }
                    }
                    billNos.add(billNo);
                }
                // Runs once after the whole selection, so each message lists every failing bill
                // type and bill together.
                addUnEnableBillTypeTips();
                buildBillTypeErrorMsg();
            } else if (view instanceof IBillView) {
                String billStatus = "";
                String billNo = "";
                if (StringUtils.isNotBlank(billStatusFieldKey)) {
                    billStatus = (String)view.getModel().getValue(billStatusFieldKey);
                    // 获取单据编号属性
                    billNo = (String)view.getModel().getValue(billDT.getBillNo());
                }
                DynamicObject billTypeObj = (DynamicObject)view.getModel().getValue(billTypeFieldKey);
                // 单据状态为空时视为可打印
                if (billTypeObj == null
                    || StringUtils.isBlank(billStatus)
                        || this.isBillPrintenable((Long)billTypeObj.getPkValue(), billStatus,
                            view.getModel().getDataEntity().getPkValue(), billNo)) {
                    printEnableIds.add(view.getModel().getDataEntity().getPkValue());
                }
                addUnEnableBillTypeTips();
                buildBillTypeErrorMsg();
            }
        } else {
            // 单据类型字段不存在
            printEnableIds = this.getPKIds();
        }
        return printEnableIds;
    }

    /**
     * Names are joined with a full-width comma into a single message appended to errorMsg.
     */
    private void addUnEnableBillTypeTips() {
        if (!unEnableBillType.isEmpty()) {
            errorMsg
                .append(String.format(
                    ResManager.loadKDString("单据类型%s已经被禁用。", "AbstractPrint_42", "bos-noteprint", new Object[0]),
                    StringUtils.join(unEnableBillType.toArray(), "，")));
        }
    }

    /**
     * Wraps each type and each bill number as "[" + label + value + "]" and fills the audit
     * template. Because the sets keep growing, a later call can build a longer message, and that
     * message is appended even though an earlier, shorter one is already in errorMsg.
     */
    private void buildBillTypeErrorMsg() {
        if (!CollectionUtils.isEmpty(billTypeErrMsgMap)) {
            Set<String> billType = billTypeErrMsgMap.get("billType");
            Set<String> billNo = billTypeErrMsgMap.get("billNo");
            String billTypeS = "";
            String billNoS = "";
            if (!CollectionUtils.isEmpty(billType)) {
                String msg = ResManager.loadKDString("单据类型", "AbstractPrint_46", "bos-noteprint", new Object[0]);
                billTypeS = billType.stream().map(e -> "[" + msg + e + "]").collect(Collectors.joining());
            }
            if (!CollectionUtils.isEmpty(billNo)) {
                String msg = ResManager.loadKDString("单据", "AbstractPrint_47", "bos-noteprint", new Object[0]);
                billNoS = billNo.stream().map(e -> "[" + msg + e + "]").collect(Collectors.joining());
            }
            String auditErrorMsg = String.format(
                ResManager.loadKDString("%1$s设置了“审核后打印”，而%2$s未审核。", "AbstractPrint_18", "bos-noteprint", new Object[0]),
                billTypeS, billNoS);
            // 判断是否存在重复数据
            if (errorMsg.toString().contains(auditErrorMsg)) {
                return;
            }
            errorMsg.append(auditErrorMsg);
        }
    }

    /**
     * 列表查询出来的billtypeid和pkid
     */
    @Deprecated
    protected Map<Object, Long> getBillPKidsAndBillType(IFormView view) {
        Map<Object, Long> billTypeAndPkids = new HashMap<Object, Long>(135);
        if (view instanceof IListView) {
            ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
            for (ListSelectedRow listSelectedRow : selectedRows) {
                billTypeAndPkids.put(listSelectedRow.getPrimaryKeyValue(), listSelectedRow.getBillTypeID());
            }
        } else if (view instanceof IBillView) {
            BillEntityType billDT = (BillEntityType)view.getModel().getDataEntityType();
            String billTypeFieldKey = billDT.getBillType();
            Long billTypeId = null;
            if (StringUtils.isNotBlank(billTypeFieldKey)) {
                DynamicObject billTypeObj = (DynamicObject)view.getModel().getValue(billTypeFieldKey);
                if (billTypeObj != null) {
                    billTypeId = (Long)billTypeObj.getPkValue();
                }
            }
            billTypeAndPkids.put(view.getModel().getDataEntity().getPkValue(), billTypeId);
        }
        return billTypeAndPkids;
    }

    /**
     * Loads only the id and status fields through the cache, filtered by the "id" property. Bills
     * with a blank status are left out of the map.
     */
    private Map<Object, String> getBillPkAndStatusMap(String billStatusFieldKey) {
        Map<Object, String> pkStatusMap = new HashMap<Object, String>(135);
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", getPKIds())};
        String entityTypeId = getEntityTypeId();
        Map<Object, DynamicObject> cacheDatas =
            BusinessDataServiceHelper.loadFromCache(entityTypeId, "id," + billStatusFieldKey, qFilters);
        if (!cacheDatas.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> cacheData : cacheDatas.entrySet()) {
                Object id = cacheData.getKey();
                DynamicObject obj = cacheData.getValue();
                Object statusObj = obj.get(billStatusFieldKey);
                if (StringUtils.isNotBlank(statusObj)) {
                    pkStatusMap.put(id, statusObj.toString());
                }
            }
        }
        return pkStatusMap;
    }

    // 已被禁用的单据类型名称
    Set<String> unEnableBillType = new HashSet<>(10);

    /**
     * 判断单据是否可以打印：单据类型要求审核后打印而单据未审核，或已达到最大打印次数时不可打印
     */
    @Deprecated
    protected boolean isBillPrintenable(Long billTypeId, String billStatus, Object pkid, String billNo) {
        // 从缓存加载单据类型
        Long[] ids = {billTypeId};
        MainEntityType dt = EntityMetadataCache.getDataEntityType(FORMID_BILLTYPE);
        Map<Object, DynamicObject> cacheData = BusinessDataReader.loadFromCache(ids, dt);
        DynamicObject billTypeObj = cacheData.get(billTypeId);
        if (billTypeObj == null) {
            log.debug("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
            return true;
        }
        Long billTypePKId = (Long)billTypeObj.getPkValue();
        if ("0".equals(billTypeObj.get("enable"))) {
            unEnableBillType.add(billTypeObj.get("name").toString());
        }
        billTypeObjCache.put(billTypePKId, billTypeObj);
        // 记录billIds和billTypeIds的关系
        billidToBillTypeId.put(pkid, billTypePKId);

        // 动态表单可能没有单据状态,此时不判断单据状态
        if (StringUtils.isBlank(billStatus)) {
            return true;
        }

        boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit");// 必须审核后才可以打印
        boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount");
        int maxPrintCount = billTypeObj.getInt("maxprintcount");
        OperateOption option = this.getOption();

        boolean match;
        String bosAuditOpencustomCheckAudit = option.getVariableValue("BOS_AUDIT_OPENCUSTOMCHECKAUDIT", "0");
        if ("0".equals(bosAuditOpencustomCheckAudit)) {
            if (printAfterAudit) {
                String customAuditValue = option.getVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", AUDIT);
                // When the configured value equals the default ignoring case, the status must
                // equal it ignoring case too. Otherwise the value is a comma-separated
                // list. Example: "B,C" accepts status "C" and rejects "A".
                if (AUDIT.equalsIgnoreCase(customAuditValue)) {
                    match = customAuditValue.equalsIgnoreCase(billStatus);
                } else {
                    String[] customAuditArr = customAuditValue.split(",");
                    match = isContainInCustomAuditArr(customAuditArr, billStatus);
                }
                if (!match) {
                    // 组织错误信息
                    Set<String> typeSet = billTypeErrMsgMap.get("billType");
                    if (CollectionUtils.isEmpty(typeSet)) {
                        typeSet = new HashSet<>(10);
                        typeSet.add(billTypeObj.getLocaleString("name").getLocaleValue());
                        billTypeErrMsgMap.put("billType", typeSet);
                    } else {
                        typeSet.add(billTypeObj.getLocaleString("name").getLocaleValue());
                    }
                    Set<String> billNoSet = billTypeErrMsgMap.get("billNo");
                    if (CollectionUtils.isEmpty(billNoSet)) {
                        billNoSet = new HashSet<>(10);
                        billNoSet.add(billNo);
                        billTypeErrMsgMap.put("billNo", billNoSet);
                    } else {
                        billNoSet.add(billNo);
                    }
                    return false;
                }

            }
        }
        // 当前打印次数是否超过了单据类型对应的“最大打印次数”
        if (controlPrintCount) {
            // Counts print-log rows for the bill. Example: maxprintcount 3 with 3 existing rows
            // refuses the bill; with 2 rows it is allowed.
            if (maxPrintCount <= currentPrintCount(pkid)) {// 已达到最大打印次数，不允许打印
                errorMsg.append(ResManager.loadKDString("单据类型", "AbstractPrint_17", "bos-noteprint", new Object[0])).append('“')
                    .append(billTypeObj.getLocaleString("name").getLocaleValue()).append('”')
                    .append(ResManager.loadKDString("中设置了“最大打印次数”", "AbstractPrint_20", "bos-noteprint", new Object[0]))
                    .append(maxPrintCount)
                    .append(ResManager.loadKDString("次，当前单据", "AbstractPrint_26", "bos-noteprint", new Object[0]))
                    .append("“").append(billNo).append("”")
                    .append(ResManager.loadKDString("已到达最大打印次数。", "AbstractPrint_27", "bos-noteprint", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Comparison here is exact and case-sensitive, unlike the single-value branch. Example: "B, C"
     * splits into "B" and " C", so status "C" does not match. A null or empty array gives false.
     */
    private static boolean isContainInCustomAuditArr(String[] arr, String billStatus) {
        if (arr == null || arr.length == 0) {
            return false;
        }
        for (int i = 0; i < arr.length; i++) {
            if (billStatus != null && billStatus.equals(arr[i])) {
                return true;
            }
            if (arr[i] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the preview path by view type. Reports use the row count with no jobs. Lists of a
     * query entity send the first key of each selected row. Bill views print directly unless an
     * entry is large. Views with no keys but a default template use the "dynamic" provider. A
     * KDException is shown to the user; other exceptions mark the result failed and are rethrown.
     */
    protected final OperationResult doPreview() {
        OperationResult result = new OperationResult();
        try {
            if (this.getView() instanceof IReportView) {
                ReportView rptFormView = ((ReportView)this.getView());
                ReportListModel listModel = (ReportListModel)rptFormView.getReportList().getReportModel();
                int rowCount = listModel.getRowCount();
                if (rowCount > 0) {
                    showProgressFormOrDirectPrint(null, "report", "", rowCount);
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("无可打印数据。", "Print_2", "bos-noteprint", new Object[0]));
                }
            } else if (this.getView() instanceof IMobileListView) {
                FormView formView = (FormView)this.getView();
                MobileListView mobileListView = (MobileListView)formView;
                ListModel listModel = (ListModel)mobileListView.getListModel();
                MainEntityType entityType = (MainEntityType)listModel.getDataEntityType();
                showProgressFormOrDirectPrint(getPrintJobs(), "", "",
                    ((IMobileListView)this.getView()).getSelectedRows().size());
            } else if (this.getView() instanceof IListView) {
                FormView formView = (FormView)this.getView();
                ListView listformView = (ListView)formView;
                ListModel listModel = (ListModel)listformView.getListModel();
                MainEntityType entityType = (MainEntityType)listModel.getDataEntityType();
                if (entityType instanceof QueryEntityType) {
                    BillList billList = (BillList)this.getView().getControl("billlistap");
                    // Each element of selDatas is a list whose first item is the main primary key.
                    // The first items become the keys that are sent.
                    List<Object> selectDataList = (List<Object>)billList.getEntryState().get("selDatas");
                    Object[] pkArray = new Object[selectDataList.size()];
                    for (int i = 0, size = selectDataList.size(); i < size; i++) {
                        List<Object> selectPkList = (ArrayList<Object>)selectDataList.get(i);
                        pkArray[i] = selectPkList.get(0);
                    }
                    // join场景，pkIds只取主键
                    List<Object> pkIds = Arrays.asList(pkArray);
                    showProgressFormOrDirectPrint(getPrintJobs(), "querylist", SerializationUtils.toJsonString(pkIds),
                        selectDataList.size());
                } else {
                    showProgressFormOrDirectPrint(getPrintJobs(), "", "",
                        ((IListView)this.getView()).getSelectedRows().size());
                }
            } else {
                if (this.getPKIds() != null && !this.getPKIds().isEmpty()) {
                    if (this.getView() instanceof BillView) {
                        // 默认 100 行数据 不弹出业务打印进度
                        int noTaskRowNum = MAX_NO_TASK_ROW_NUM;
                        String noTaskRowNumParam;
                        // The noTaskRowNum option can change the threshold. Text that does not
                        // parse is logged, and the default of 100 stays.
                        if (this.getOption().containsVariable("noTaskRowNum")
                            && StringUtils
                                .isNotBlank(noTaskRowNumParam = this.getOption().getVariableValue("noTaskRowNum"))) {
                            try {
                                noTaskRowNum = Integer.parseInt(noTaskRowNumParam);
                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        final int finalNoTaskRowNum = noTaskRowNum;
                        final DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                        // 分录行数超过阈值时显示业务打印进度
                        Optional<DynamicObjectCollection> bigEntryOp =
                            this.getView().getModel().getDataEntityType().getProperties().getCollectionProperties(true)
                                .stream()
                                .filter(f -> !(f instanceof LinkEntryProp))
                                .map(m -> {
                                    try {
                                        return (DynamicObjectCollection)m.getValueFast(dataEntity);
                                    } catch (Throwable throwable) {
                                        return null;
                                    }
                                }).filter(f -> f != null && f.size() > finalNoTaskRowNum).findAny();
                        if (bigEntryOp.isPresent()) {
                            showProgressFormOrDirectPrint(getPrintJobs(), "", "", this.getPKIds().size());
                        } else {
                            noTaskPrint();
                        }
                    } else {
                        showProgressFormOrDirectPrint(getPrintJobs(), "", "", this.getPKIds().size());
                    }
                } else if (!StringUtils.isBlank(this.getDefaultTemplateId().toString())) {
                    showProgressFormOrDirectPrint(null, "dynamic", "", 0);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“打印”->“打印设置”中进行设置。",
                        "AbstractPrint_4", "bos-noteprint", new Object[0]));
                }
            }

        } catch (Exception e) {
            result.setSuccess(false);
            log.error("打印预览报错: ", e);
            if (!(e instanceof KDException)) {
                throw e;
            }
            // KDException 直接提示给用户
            this.getView().showErrorNotification(e.getMessage());
        }
        return result;
    }

    /**
     * 显示业务打印进度或直接打印
     */
    private void showProgressFormOrDirectPrint(List<PrintJob> printjobs, String printdataprovidertype, String pkids,
        int selectRows) {
        if ("querylist".equals(printdataprovidertype) || this.getView() instanceof ReportView) {
            // join场景、报表场景
            if (this.getOption().containsVariable("showprogressrowcount")) {
                if (!OpPrintUtil.checkToShowProgress(this.getOption(), selectRows)) {
                    noTaskPrint();
                } else {
                    OpPrintUtil.showProgressForm(this, printjobs, printdataprovidertype, pkids, selectRows);
                }
            } else {
                OpPrintUtil.showProgressForm(this, printjobs, printdataprovidertype, pkids, selectRows);
            }
            return;
        }
        // 移动端列表不显示业务打印进度。
        if (this.getView() instanceof IMobileListView) {
            noTaskPrint();
            return;
        }
        // 列表按检查结果决定是否显示打印进度
        if (this.getView() instanceof IListView) {
            if (OpPrintUtil.checkToShowProgress(this.getOption(), this.getFormId(), selectRows)) {
                OpPrintUtil.showProgressForm(this, printjobs, printdataprovidertype, pkids, selectRows);
            } else {
                noTaskPrint();
            }
            return;
        }
        OpPrintUtil.showProgressForm(this, printjobs, printdataprovidertype, pkids, selectRows);
    }

    /**
     * 直接进行打印，不显示打印进度
     */
    private void noTaskPrint() {
        List<PrintJob> printjobs = getPrintJobs();
        if (printjobs == null || printjobs.isEmpty()) {
            return;
        }

        Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printjobs);
        // 新版打印参数
        List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
        // 旧版打印参数
        List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");

        String defaultTempId = this.getDefaultTemplateId().toString();
        boolean isNewDefaultTpl = isNewTpl(defaultTempId);
        // A default template counts as old when it is non-blank and its management row is not of
        // type B, including when no row exists.
        boolean isOldDefaultTpl = !isNewDefaultTpl && StringUtils.isNotBlank(defaultTempId);
        Map<String, Object> printSetting = getPrintSetting();
        // An empty printlang setting falls back to the request language.
        String printLangStr = (String)printSetting.get("printlang");
        if (StringUtils.isBlank(printLangStr)) {
            printLangStr = RequestContext.get().getLang().toString();
        }
        // Both the new-style and old-style print calls share this task id, and the result lookup
        // and facade calls use it too.
        String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        // 在这里记录pkIds，只记录pkIds，不记录关联关系
        Set<Object> billIds =
            PrintOperationHelper.recordPkIds(getEntityTypeId(), newPrintJobs, oldPrintJobs);
        // 新版服务
        PrintOperationHelper.PrintOperateParam newPrintParam =
            new PrintOperationHelper.PrintOperateParam(getPageId(), this.getFormId(), printTaskId, "",
                isNewDefaultTpl ? defaultTempId : "", printLangStr, new ArrayList<>(0), newPrintJobs,
                getExtParamMap());
        // 预览方式
        Object previewType = printSetting.get("previewtype");
        // 隐藏本地预览标志字段
        Object hideLocalPreview = printSetting.get("nlocalpreview");
        // Preview type "1" switches the new-style service to local client output. Old-style jobs
        // or an old default template cannot use it, so the method returns before anything is sent.
        if ("1".equals(previewType)) {
            newPrintParam.setExpType(PrintWork.EXP_TYPE.EXP_SCPT);
            // 跳过了打印中心一级打印条件时，传递对应标志
            boolean skipPcFilter = getOption().containsVariable("bos_print_skip_pcfilter")
                && "true".equals(getOption().getVariableValue("bos_print_skip_pcfilter"));
            if (skipPcFilter) {
                newPrintParam.getExtParam().put("bos_print_skip_pcfilter", Boolean.TRUE);
            }
            if (!CollectionUtils.isEmpty(oldPrintJobs) || isOldDefaultTpl) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString(
                                "旧模板不支持本地打印，请升级为新模板后使用。",
                                "PrintPreviewClientCallback_4", "bos-noteprint",
                                new Object[] {}));
                return;
            }
        }
        PrintOperationHelper.printNewTpl(newPrintParam);

        // 旧版服务
        PrintOperationHelper.PrintOperateParam oldPrintParam =
            new PrintOperationHelper.PrintOperateParam(getPageId(), this.getFormId(), printTaskId, "",
                isOldDefaultTpl ? defaultTempId : "", new ArrayList<>(0), oldPrintJobs);
        oldPrintParam.setExtParam(getExtParamMap());
        OldPrintOperationHelper.printOldTpl(oldPrintParam);

        // 所有打印任务下发完毕
        boolean doNext = true;
        // Every facade is told the task id. The first one that returns false ends the method, so
        // no preview opens and print counts are not updated.
        for (IPrintServiceFacade prtService : PrtFacadeFactory.getAllPrtServiceFacades()) {
            Map params = new HashMap(3);
            params.put("iFormView", this.getView());
            params.put("parentView", this.getView());
            params.put("result", printTaskId);
            if (!prtService.afterDoOperate(params)) {
                // 任一IPrintServiceFacade返回失败就终止
                doNext = false;
                break;
            }
        }
        if (!doNext) {
            return;
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("taskId", printTaskId);
        data.put("success", Boolean.TRUE.toString());
        doNext = PrintOperationHelper.fireAfterDoPrint(this.getView(), this.getView(), getOperateKey(), data);
        if (!doNext) {
            return;
        }
        if (StringUtils.isNotBlank(printTaskId)) {
            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(printTaskId);
            // 打印预览 --> 客户端打印
            if (PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
                PrintOperationHelper.clientLocalPrint(this.getView(), this.getView(), taskResult,
                    !Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
            } else {
                List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                String isOpenMobPreview =
                    SystemPropertyUtils.getProptyByTenant("PRT_MOBILE_PREVIEW", RequestContext.get().getTenantId());
                // Mobile views use the mobile preview when the tenant property PRT_MOBILE_PREVIEW
                // is blank or parses as true. Otherwise they get the PC preview.
                if (this.getView() instanceof IMobileView
                    && (StringUtils.isBlank(isOpenMobPreview) || (StringUtils.isNotBlank(isOpenMobPreview)
                    && Boolean.parseBoolean(isOpenMobPreview)))) {
                    PrintOperationHelper.mobilePreview(this.getView(), this.getView(), printTaskId, attachList);
                } else {
                    // pc端的打印预览
                    PrintOperationHelper.preview(this.getView(), this.getView(), printTaskId, attachList);
                }
            }
        }

        // 更新打印次数
        PrintOperationHelper.updatePrintCountField(getEntityTypeId(), new ArrayList<>(billIds));
    }

    /**
     * Looks up the management row by template id; only type "B" counts as new. A blank id or a
     * missing row gives false.
     */
    private boolean isNewTpl(String tplId) {
        if (StringUtils.isBlank(tplId)) {
            return false;
        }

        // 模板类型为B时是新模板
        QFilter[] qFilters = new QFilter[] {new QFilter("PRINTTPLID", "=", tplId)};

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(BAS_MANAGEPRINTTPL,
            "id,type,printtplid_id", qFilters);

        if (dynamicObject == null) {
            return false;
        }

        String type = dynamicObject.getString("type");
        if ("B".equals(type)) {
            return true;
        }

        return false;
    }

    /**
     * A non-blank printPkIds JSON option replaces the selection from the view. If parsing fails,
     * the error is logged and the view's selection is used. The LinkedHashSet drops duplicate keys
     * and keeps the order in which they were selected.
     */
    protected List<Object> getPKIds() {
        // 获取变量参数（扩展业务场景参数，满足特殊打印需求）
        String printPkIds;
        if (getOption().containsVariable("printPkIds")
            && StringUtils.isNotBlank(printPkIds = getOption().getVariableValue("printPkIds"))) {
            try {
                return SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
            } catch (Exception e) {
                log.error("printPkIds反序列化异常", e);
            }
        }

        Set<Object> pkIdSet = new LinkedHashSet<>(16);
        if (this.getView() instanceof IMobileView) {
            // 移动端列表支持多选
            if ((this.getView() instanceof IMobileListView)) {
                ListSelectedRowCollection listSelectedRowCollection =
                    ((IMobileListView)this.getView()).getSelectedRows();
                if (!listSelectedRowCollection.isEmpty()) {
                    for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                        Object pkv = listSelectedRow.getPrimaryKeyValue();
                        pkIdSet.add(pkv);
                    }
                }
            } else if (!(this.getView() instanceof MobileFormView)) {
                // 移动端单据页面为单一打印
                Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
                // 新单据不获取主键
                PKFieldProp pkProp = (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                // The primary-key comparator reports an unsaved bill's key as empty, so a new bill
                // gives no key.
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    pkIdSet.add(pkValue);
                }
            }
        } else if (this.getView() instanceof IListView) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView)this.getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
                    Object pkv = listSelectedRowValue.getPrimaryKeyValue();
                    pkIdSet.add(pkv);
                }
            }
        } else {
            // Reports give no keys, and neither does MobileFormView in the mobile branch above, so
            // both end with an empty list.
            if (this.getView() instanceof IReportView) {
                // 报表不获取主键
            } else {
                // 当没有主键时不获取
                Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
                if (pkValue != null) {
                    PKFieldProp pkProp = (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                    if (!pkProp.getValueComparator().compareValue(pkValue)) {
                        pkIdSet.add(pkValue);
                    }
                }
            }
        }
        return new ArrayList<>(pkIdSet);
    }

    /**
     * Returns "" for entities that are not bills and when the metadata lookup throws, and callers
     * treat "" as "no bill number field".
     */
    private String getBillNoPropName(String entityId) {
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            if (!(dataEntityType instanceof BillEntityType)) {
                return "";
            }
            BillEntityType billEntityType = (BillEntityType)dataEntityType;
            return billEntityType.getBillNo();
        } catch (Exception e) {
            log.error(e);
            return "";
        }
    }

    /**
     * Without a bill number field, every primary key maps to null. With printPkIds, only keys that
     * are both listed there and present in the view are kept; an empty list, an empty selection or
     * a missing entity gives an empty map. A parsing error is logged and the view-based lookup
     * follows.
     */
    private Map<Object, String> getPKIdBillNoMap() {
        Map<Object, String> res = new LinkedHashMap<>();
        String entityId = this.getFormId();
        String billNoPropName = getBillNoPropName(entityId);
        // 没有单据编号字段的，单据编号记为null
        if (StringUtils.isBlank(billNoPropName)) {
            List<Object> pkIds = this.getPKIds();
            for (Object pkId : pkIds) {
                res.put(pkId, null);
            }
            return res;
        }

        // 获取变量参数（扩展业务场景参数，满足特殊打印需求）
        String printPkIds;
        if (getOption().containsVariable("printPkIds")
            && StringUtils.isNotBlank(printPkIds = getOption().getVariableValue("printPkIds"))) {
            try {
                List<Object> pkIds = SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
                if (CollectionUtils.isEmpty(pkIds)) {
                    return new HashMap<>(0);
                }
                Set<Object> pkIdSet = new HashSet<>(pkIds);
                if (this.getView() instanceof IListView) {
                    ListSelectedRowCollection listSelectedRowCollection =
                            ((IListView)this.getView()).getSelectedRows();
                    if (listSelectedRowCollection.isEmpty()) {
                        return new HashMap<>(0);
                    }
                    for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                        Object pkv = selectedRow.getPrimaryKeyValue();
                        if (pkIdSet.contains(pkv)) {
                            res.put(pkv, selectedRow.getBillNo());
                        }
                    }
                    return res;
                }

                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                if (dataEntity == null) {
                    return new HashMap<>(0);
                }
                Object pkValue = dataEntity.getPkValue();
                if (pkIdSet.contains(pkValue)) {
                    PKFieldProp pkProp = (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                    if (!pkProp.getValueComparator().compareValue(pkValue)) {
                        res.put(pkValue, dataEntity.getString(billNoPropName));
                    }
                }
                return res;
            } catch (Exception e) {
                log.error(e);
            }
        }
        // Unlike getPKIds, every mobile view that is not a list reads the model here, including
        // MobileFormView. Mobile lists return the map empty.
        if (this.getView() instanceof IMobileView) {
            // 移动端列表支持多选
            if ((this.getView() instanceof IMobileListView)) {
                // 移动端列表打印日志暂不记录
                return res;
            } else {
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                Object pkValue = dataEntity.getPkValue();
                // 新单据不获取主键
                PKFieldProp pkProp = (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    res.put(pkValue, dataEntity.getString(billNoPropName));
                }
            }
        } else if (this.getView() instanceof IListView) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView)this.getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                    Object pkv = selectedRow.getPrimaryKeyValue();
                    res.put(pkv, selectedRow.getBillNo());
                }
            }
        } else {
            if (this.getView() instanceof IReportView) {
                // 报表不获取主键
                return res;
            } else {
                // 当没有主键时不获取
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                Object pkValue = dataEntity.getPkValue();
                if (pkValue != null) {
                    PKFieldProp pkProp = (PKFieldProp)this.getView().getModel().getDataEntityType().getPrimaryKey();
                    if (!pkProp.getValueComparator().compareValue(pkValue)) {
                        res.put(pkValue, dataEntity.getString(billNoPropName));
                    }
                }
            }
        }
        return res;
    }

    /**
     * 记录打印日志
     */
    protected void writePrintLog(List<PrintJob> jobs) {
        if (jobs == null) {
            return;
        }
        String formId = this.getEntityTypeId();
        List<DynamicObject> objs = new ArrayList<DynamicObject>();
        MainEntityType printLog = EntityMetadataCache.getDataEntityType(FORMID_PRINTLOG);
        for (int i = 0; i < jobs.size(); i++) {
            PrintJob current = jobs.get(i);
            for (Object billid : current.getBillIds()) {
                DynamicObject printLogObj = (DynamicObject)printLog.createInstance();
                printLogObj.set("formId", formId);
                Long billtypeId = billidToBillTypeId.get(billid);
                printLogObj.set("billtype", billtypeId);
                printLogObj.set("createtime", new Date());
                printLogObj.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                printLogObj.set("template", current.getTemplateId());
                printLogObj.set("bizobjid", billid);
                printLogObj.set("operationtype", this.getClass().getSimpleName());
                objs.add(printLogObj);
            }
        }

        try {
            DynamicObject objArray[] = objs.toArray(new DynamicObject[objs.size()]);
            SaveServiceHelper.save(objArray);
        } catch (Exception e) {
            log.warn("记录打印日志时发生错误" + e.getCause());
        }
    }

    /**
     * Reads a per-user setting under the fixed key "_printcount", with no entity prefix. An empty
     * setting gives an empty ordered map.
     */
    protected Map<String, Integer> getPrintCount() {
        Map<String, Integer> jsonData = null;
        String userId = RequestContext.get().getUserId();
        String suffix = "_printcount";
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), suffix);
        if (StringUtils.isNotBlank(settingData)) {
            jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
        } else {
            jsonData = new LinkedHashMap<String, Integer>(0);
        }
        return jsonData;
    }

    /** 该单据已经打印的次数 */
    protected int currentPrintCount(Object pkid) {
        QFilter[] qFilters = new QFilter[] {new QFilter("bizobjid", "=", pkid.toString())};
        DynamicObjectCollection printLogs = QueryServiceHelper.query(FORMID_PRINTLOG, "id", qFilters);
        return printLogs != null ? printLogs.size() : 0;
    }

    /**
     * Returns the id of the enabled default template for the form, or "" when none exists.
     */
    protected String getDefaulttplInManangeTool(String formId) {
        String tplId = "";
        QFilter[] qFilters = new QFilter[] {new QFilter("billformid", "=", formId), new QFilter("isdefault", "=", true),
            new QFilter("enable", "=", true)};
        DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);
        if (defaultObj != null) {
            tplId = (String)defaultObj.get(PRINTTPLIDID);
        }
        return tplId;
    }

    /**
     * Any row for the form counts, whether enabled or not. beforeInvokeOperation uses this to
     * choose which missing-template message to show.
     */
    private boolean existAnyTplInManageTool(String formId) {
        return QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, new QFilter("billformid", "=", formId).toArray());
    }

    /** 模板状态：0不存在，1可用，2禁用，3无权限 */
    protected int getTtplInManangeToolisenable(String tplId) {
        int result = 0;
        QFilter[] qFilters = new QFilter[] {new QFilter(PRINTTPLIDID, "=", tplId)};
        DynamicObject tplObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, "enable", qFilters);
        if (tplObj != null) {
            String enable = (String)tplObj.get("enable");
            if (!enable.equals("1") && !enable.equals("")) {// 禁用
                result = 2;
            } else {
                result = 1;
                if (ParamUtils.isTemplateOrgIsolated()) {
                    // 用户没有当前模板权限
                    boolean havePerm = this.checkUserHaveTemplate(tplId);
                    if (!havePerm) {
                        result = 3;
                    }
                }
            }
        }
        return result;
    }

    /** 校验用户 是否拥有该模板*/
    private boolean checkUserHaveTemplate(String templateId) {
        if (CollectionUtils.isEmpty(hasPermTemplateMap)) {
            hasPermTemplateMap =
                PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(this.getEntityTypeId(),
                    this.getView().getFormShowParameter().getCheckRightAppId());
        }
        if (hasPermTemplateMap.containsKey(templateId)) {
            return true;
        }
        return false;
    }

    private Map<String, String> hasPermTemplateMap = new HashMap<>(16);

    /**
     * Any row with this template id counts as existing, enabled or not.
     */
    private boolean isExistTplInManangeTool(Object tplId) {
        QFilter[] qFilters = new QFilter[] {new QFilter("printtplid", "=", tplId)};
        return QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, qFilters);
    }

    /**
     * 获取当前单据启用的偏好打印方案
     */
    private DynamicObject getEnableScheme() {
        DynamicObject scheme = null;
        String formId = getEntityTypeId();

        QFilter[] filters = new QFilter[] {new QFilter("billformid", "=", formId),
            new QFilter("ispreference", "=", Boolean.TRUE), new QFilter("enable", "=", "1")};
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
        if (!schemes.isEmpty()) {
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            if (firstScheme.isPresent()) {
                scheme = firstScheme.get();
            }
        }
        return scheme;
    }

    /**
     * Shared with getDefaultTemplateId, which keeps the last non-empty value found.
     */
    protected Object dTemplateId;

    protected static final String PRINTERID = "printerid";
    private static final String TEMPLATEID = "templateid";
    private static final String BOS_NOTEPRINT = "bos-noteprint";

    private static final String TEMPLATE = "template";
    private static final String ENABLE = "enable";
    /**
     * Serves both as the queried field and as the key used to read the result row.
     */
    private static final String PRINTTPLIDID = "printtplid.id";
    private static final String BAS_MANAGEPRINTTPL = "bos_manageprinttpl";

    // 当前用户设置信息的后缀
    private static final String CFG_SUFFIX = "_printsetting";

    /**
     * Default entry row count above which bill-view previews open the progress form. The
     * noTaskRowNum option can override it.
     */
    private static final int MAX_NO_TASK_ROW_NUM = 100;

}
