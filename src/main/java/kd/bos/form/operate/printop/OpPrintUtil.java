/*
 * Decides whether a print operation needs a progress dialog, and opens the modal "bos_printing"
 * form with all print parameters. checkToShowProgress compares the selected row count with a
 * threshold taken from an operation option or from the bill parameter. resolveOpObj copies the
 * settings of an AbstractPrint operation into a TaskParam. showProgressForm turns that TaskParam
 * into custom parameters: caption, language, serialized old and new jobs, the default template as
 * a new or old id, ext params and export type. isNewTpl classifies a template id by the type
 * recorded in "bos_manageprinttpl".
 */
package kd.bos.form.operate.printop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

public class OpPrintUtil {
    private static final Log log = LogFactory.getLog(OpPrintUtil.class);
    /**
     * The same key names the operation option variable and the bill parameter property that hold
     * the progress threshold.
     */
    public static final String OP_EXT_KEY = "showprogressrowcount";

    /**
     * Shared reader for bill parameters, used by every checkToShowProgress call.
     */
    private static IParameterReaderService readerService = new ParameterReaderServiceImpl();

    /**
     * An option variable, when present, decides alone through the two-argument overload. Otherwise
     * a bill entity whose bill parameter holds the key uses it as threshold: 0 always shows
     * progress, and any other limit shows it only when the selection exceeds it. For example, a
     * limit of 50 gives false for 30 rows and true for 80. Every other case returns true.
     */
    public static boolean checkToShowProgress(OperateOption option, String formId, int selectNum) {
        // The resolved bill form id, not formId itself, is used for the metadata and bill
        // parameter lookups.
        String realBillFormId = PrintServiceHelper.getRealBillFormId(formId);
        if (option.containsVariable(OP_EXT_KEY)) {
            return checkToShowProgress(option, selectNum);
        }
        MainEntityType dataEntityType = null;
        try {
            // A lookup failure is logged and leaves the type null, which leads to the default
            // true.
            dataEntityType = EntityMetadataCache.getDataEntityType(realBillFormId);
        } catch (Exception e) {
            log.error(e);
        }
        if (dataEntityType instanceof BillEntityType) {
            DynamicObject billParameter = readerService.getBillParameter(realBillFormId);
            if (billParameter != null && billParameter.containsProperty(OP_EXT_KEY)) {
                int limitCount = billParameter.getInt(OP_EXT_KEY);
                if (limitCount == 0) {
                    return true;
                }
                return limitCount < selectNum;
            }
        }
        return true;
    }

    /**
     * The threshold is parsed from the option variable, defaulting to "0", and an unparsable value
     * also becomes 0 after logging. Progress shows when the selection exceeds the threshold: "20"
     * gives false for 20 rows and true for 21. Zero shows progress for any positive count but not
     * for an empty selection.
     */
    public static boolean checkToShowProgress(OperateOption option, int selectNum) {
        int showprogressrowcount = 0;
        try {
            showprogressrowcount = Integer.parseInt(option.getVariableValue(OP_EXT_KEY, "0"));
        } catch (Exception ex) {
            log.error(ex);
        }

        return showprogressrowcount < selectNum;
    }


    /**
     * 将计算好的入参 设置到对象里 带着对象流转
     * @param formOperate 打印对象
     */
    private static TaskParam resolveOpObj(DefaultDynamicFormOperate formOperate, List<PrintJob> printJobs, String printDataProviderType, String pkIdsJson, int selectRows){

        // Only AbstractPrint operations fill the TaskParam; any other operation yields one with
        // every field unset.
        TaskParam taskParam = new TaskParam();

        if(formOperate instanceof AbstractPrint){
            AbstractPrint abstractPrint = (AbstractPrint)formOperate;
            Map<String, Object> printSetting = abstractPrint.getPrintSetting();
            String formId = abstractPrint.getFormId();
            String entityTypeId = abstractPrint.getEntityTypeId();
            String defaultTempId = abstractPrint.getDefaultTemplateId().toString();
            // The parent splits the jobs into lists under "oldPrintJobs" and "newPrintJobs", the
            // keys showProgressForm reads.
            Map<String, List<PrintJob>> classifyPrintJob = abstractPrint.classifySortPrintJob(printJobs);
            String operateKey = abstractPrint.getOperateKey();
            Map<String, Object> extParamMap = abstractPrint.getExtParamMap();
            // The skip-filter option is copied as Boolean.TRUE into the map returned by
            // getExtParamMap, which then travels in the TaskParam.
            boolean skipPcFilter = formOperate.getOption().containsVariable("bos_print_skip_pcfilter")
                    && "true".equals(formOperate.getOption().getVariableValue("bos_print_skip_pcfilter"));
            if (skipPcFilter) {
                extParamMap.put("bos_print_skip_pcfilter", Boolean.TRUE);
            }

            taskParam.setClassifyPrintJob(classifyPrintJob);
            taskParam.setView(abstractPrint.getView());
            taskParam.setDefaultTempId(defaultTempId);
            taskParam.setEntityTypeId(entityTypeId);
            taskParam.setExtParamMap(extParamMap);
            taskParam.setFormId(formId);
            taskParam.setOpKey(operateKey);
            taskParam.setPrintSetting(printSetting);
            taskParam.setPkIdsJson(pkIdsJson);
            taskParam.setPrintDataProviderType(printDataProviderType);
            taskParam.setSelectRows(selectRows);
            taskParam.setFormOperate(abstractPrint);

            // Only XlsPrint gets an export type; the others leave it null, so showProgressForm
            // adds no "expType".
            if(formOperate instanceof XlsPrint){
                // 在导出xls操作中加个参数
                taskParam.setExpType(PrintWork.EXP_TYPE.EXP_XLS);
            }
        }

        return taskParam;
    }

    /**
     * Entry point for print operations: builds the TaskParam from the operation, then opens the
     * printing form.
     */
    static void showProgressForm(DefaultDynamicFormOperate formOperate, List<PrintJob> printJobs, String printDataProviderType, String pkIdsJson, int selectRows) {

        TaskParam taskParam = resolveOpObj(formOperate, printJobs, printDataProviderType, pkIdsJson, selectRows);

        showProgressForm(taskParam);
    }

    public static void showProgressForm(TaskParam taskParam) {

        IFormView view = taskParam.getView();
        Map<String, Object> printSetting = taskParam.getPrintSetting();
        String printDataProviderType = taskParam.getPrintDataProviderType();
        String formId = taskParam.getFormId();
        String entityTypeId = taskParam.getEntityTypeId();
        String defaultTempId = taskParam.getDefaultTempId();
        String pkIdsJson = taskParam.getPkIdsJson();
        Map<String, List<PrintJob>> classifyPrintJob = taskParam.getClassifyPrintJob();
        Map<String, Object> extParamMap = taskParam.getExtParamMap();
        String opKey = taskParam.getOpKey();
        int selectRows = taskParam.getSelectRows();

        FormShowParameter showParameter = new FormShowParameter();
        // The printing form opens modally, without a title, carrying the entry view's service app
        // id.
        showParameter.setFormId("bos_printing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        String caption = "";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        FormConfig fc = formShowParameter.getFormConfig();

        //有多语
        if (fc != null && fc.getCaption() != null) {
            caption = fc.getCaption().toString();

            LocaleString captionLs = fc.getCaption();
            Map<String, String> capMap = new HashMap<>(captionLs.size());
            capMap.putAll(captionLs);
            capMap.put("localeValue", captionLs.getLocaleValue());
            showParameter.getCustomParams().put("entitynameL", capMap);
        }
        showParameter.getCustomParams().put("entityname", caption);

        // A blank or missing "printlang" falls back to the request language.
        String printLangStr = (String)printSetting.get("printlang");
        if (StringUtils.isBlank(printLangStr)) {
            printLangStr = RequestContext.get().getLang().toString();
        }

        Map param = new HashMap();
        param.put("lang", printLangStr);
        param.put("printdataprovidertype", printDataProviderType);
        param.put("pageid", view.getPageId());
        param.put("formid", formId);
        param.put("entityTypeId", entityTypeId);
        param.put("defaulttemplateid", defaultTempId);
        param.put("pkids", pkIdsJson);


        String previewType = (String)printSetting.get("previewtype");
        List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
        // Job lists are serialized only when non-empty, so an absent key means there are no jobs
        // of that kind.
        if (!CollectionUtils.isEmpty(oldPrintJobs)) {
            param.put("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
        }

        List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
        if (!CollectionUtils.isEmpty(newPrintJobs)) {
            param.put("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
        }

        // The default template goes under exactly one of "newDefaultTplId" and "oldDefaultTplId";
        // a blank id counts as old.
        if (isNewTpl(defaultTempId)) {
            param.put("newDefaultTplId", defaultTempId);
        } else {
            param.put("oldDefaultTplId", defaultTempId);
        }

        param.put("extParam", extParamMap);
        // A local preview is previewtype "1" from a PrintPreview or LocalPrint operation; it
        // passes previewtype and nlocalpreview on to the form.
        if ("1".equals(previewType) && (
                taskParam.getFormOperate() instanceof PrintPreview ||
                        taskParam.getFormOperate() instanceof LocalPrint)) {
            param.put("previewtype", previewType);
            param.put("nlocalpreview", printSetting.get("nlocalpreview"));
            // Since && binds tighter than ||, the form is refused when any old job exists, or when
            // an old default template id is set and the provider is "report", "dynamic" or
            // "querylist". For example, an old default template with "report" and no old jobs is
            // refused, but with any other provider it continues. A blank old id never triggers the
            // second case.
            if (!CollectionUtils.isEmpty(oldPrintJobs) || StringUtils.isNotBlank(param.get("oldDefaultTplId")) &&
                    ("report".equals(printDataProviderType) || "dynamic".equals(printDataProviderType) || "querylist".equals(printDataProviderType))) {
                view.showTipNotification(ResManager.loadKDString("旧模板不支持本地打印，请升级为新模板后使用。", "PrintPreviewClientCallback_4",
                        "bos-noteprint", new Object[0]));
                return;
            }
        }
        // The export type is sent by its enum name.
        if(taskParam.getExpType() != null){
            param.put("expType", taskParam.getExpType().name());
        }

        // All print parameters travel under "printParam", while the operation key and selected row
        // count are separate custom params.
        showParameter.getCustomParams().put("printParam", param);
        showParameter.getCustomParams().put("operateKey", opKey);
        showParameter.getCustomParams().put("selectrows", selectRows);
        showParameter.setShowTitle(Boolean.FALSE);
        view.showForm(showParameter);
    }

    /**
     * A blank id returns false without a lookup. Otherwise the cached "bos_manageprinttpl" record
     * whose PRINTTPLID equals the id is read: only type "B" counts as new, and a missing record or
     * any other type counts as old.
     */
    private static boolean isNewTpl(String tplId) {
        if (StringUtils.isBlank(tplId)) {
            return false;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
                    "id,type,printtplid_id", new QFilter[] {new QFilter("PRINTTPLID", "=", tplId)});
            if (dynamicObject == null) {
                return false;
            } else {
                String type = dynamicObject.getString("type");
                if ("B".equals(type)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Carries a print operation's settings from resolveOpObj, or from a caller that fills it
     * directly, into showProgressForm; its fields are package-visible.
     */
    public static class TaskParam {
        /**
         * showProgressForm uses this only to test whether the operation is a PrintPreview or
         * LocalPrint for local preview handling.
         */
        DefaultDynamicFormOperate formOperate;
        /** 入口页面视图 */
        IFormView view;
        /** 入口页面操作名称 */
        String opKey;
        /** 打印相关设置 */
        Map<String, Object> printSetting;
        /** 插件内部设置参数 */
        Map<String, Object> extParamMap;
        /** 单据标识 */
        String formId;
        /** 实体对象标识*/
        String entityTypeId;
        /** 默认模板 */
        String defaultTempId;
        /** 打印job分类 */
        Map<String, List<PrintJob>> classifyPrintJob;
        /** 打印数据获取方式 */
        String printDataProviderType;
        /** 要打印数据的id */
        String pkIdsJson;
        /** 打印数据的导出类型 */
        PrintWork.EXP_TYPE expType;
        /** 已选择数据条数 */
        int selectRows;

        public DefaultDynamicFormOperate getFormOperate() {
            return formOperate;
        }

        public void setFormOperate(DefaultDynamicFormOperate formOperate) {
            this.formOperate = formOperate;
        }

        public IFormView getView() {
            return view;
        }

        public void setView(IFormView view) {
            this.view = view;
        }

        public String getOpKey() {
            return opKey;
        }

        public void setOpKey(String opKey) {
            this.opKey = opKey;
        }

        public Map<String, Object> getPrintSetting() {
            return printSetting;
        }

        public void setPrintSetting(Map<String, Object> printSetting) {
            this.printSetting = printSetting;
        }

        public Map<String, Object> getExtParamMap() {
            return extParamMap;
        }

        public void setExtParamMap(Map<String, Object> extParamMap) {
            this.extParamMap = extParamMap;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public String getEntityTypeId() {
            return entityTypeId;
        }

        public void setEntityTypeId(String entityTypeId) {
            this.entityTypeId = entityTypeId;
        }

        public String getDefaultTempId() {
            return defaultTempId;
        }

        public void setDefaultTempId(String defaultTempId) {
            this.defaultTempId = defaultTempId;
        }

        public Map<String, List<PrintJob>> getClassifyPrintJob() {
            return classifyPrintJob;
        }

        public void setClassifyPrintJob(Map<String, List<PrintJob>> classifyPrintJob) {
            this.classifyPrintJob = classifyPrintJob;
        }

        public String getPrintDataProviderType() {
            return printDataProviderType;
        }

        public void setPrintDataProviderType(String printDataProviderType) {
            this.printDataProviderType = printDataProviderType;
        }

        public String getPkIdsJson() {
            return pkIdsJson;
        }

        public void setPkIdsJson(String pkIdsJson) {
            this.pkIdsJson = pkIdsJson;
        }

        public int getSelectRows() {
            return selectRows;
        }

        public void setSelectRows(int selectRows) {
            this.selectRows = selectRows;
        }

        /**
         * Null means no export type, so no "expType" parameter is sent.
         */
        public PrintWork.EXP_TYPE getExpType() {
            return expType;
        }

        public void setExpType(PrintWork.EXP_TYPE expType) {
            this.expType = expType;
        }

    }

}
