/*
 * Handles a print operation by gathering the bill primary keys to print from the current list,
 * mobile bill or bill form, then opening the modal bos_selecttemplate form with those keys and the
 * print settings as custom parameters. invokeOperation hands everything to showSelectPrintForm,
 * which resolves the real bill form id and applies the bill parameter's print condition. That
 * check may stop the operation with a tip or a confirmation instead of opening the form.
 * initialize must run first: it copies the operation's logEnable flag into the parameter map and
 * switches the framework flag off. getAppLogInfo and getPrintLogParam later read the copied flag
 * to decide whether log data goes to the template form.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class SelectTplPrint extends DefaultDynamicFormOperate {

	/**
	 * Resource project name passed to every ResManager.loadKDString lookup in this class.
	 */
	private static final String BOS_NOTEPRINT = "bos-noteprint";
    private static final Log log = LogFactory.getLog(SelectTplPrint.class);

    @Override
    public void initialize(Map<String, Object> opMeta) {
        // The flag is stored as a string; a missing key becomes "null", which logEnable treats as
        // disabled, the same as "false".
        this.getParameter().put("logenable_logEnable", String.valueOf(opMeta.get("logEnable")));
        // Turning logEnable off before super.initialize means the original setting survives only
        // in the parameter map under logenable_logEnable.
        opMeta.put("logEnable", false);
        super.initialize(opMeta);
    }

    @Override
    protected OperationResult invokeOperation() {
        // The returned result carries nothing; showSelectPrintForm only shows a message, a
        // confirmation or the template form.
        OperationResult result = new OperationResult();
        this.showSelectPrintForm();
        return result;
    }

    private Map<String,Object> getExtParamFromOption(){
        // Builds the map sent as JSON in extParam: permId always, calculateTotalPage when the
        // option has it, then every entry of the option's extParam JSON, which replaces permId or
        // calculateTotalPage when the keys are equal.
        Map<String,Object> extParam = new HashMap<>(0);
        extParam.put("permId", this.getPermissionItemId());
        OperateOption option = this.getOption();
        if (option == null){
            return extParam;
        }
        if(this.getOption().containsVariable("calculateTotalPage")){
            // Only a case-insensitive "true" parses to true, so "yes" or "1" gives false.
            extParam.put("calculateTotalPage", Boolean.parseBoolean(this.getOption().getVariableValue("calculateTotalPage")));
        }
        if(!option.containsVariable("extParam")){
            return extParam;
        }
        String param = option.getVariableValue("extParam");
        if(StringUtils.isBlank(param)){
            return extParam;
        }
        Map<String,Object> map =SerializationUtils.fromJsonString(param,Map.class);
        extParam.putAll(map);//添加扩展参数
        return extParam;
    }

    /**
     * 弹出打印模板选择界面
     */
    private void showSelectPrintForm() {
    	// Mobile list views stop here with a tip, so none of the key gathering below runs for
    	// them.
    	if (getView() instanceof IMobileListView) {
            getView().showTipNotification(ResManager.loadKDString("移动端列表暂不支持此操作。",
                    "SelectTplPrint_0", BOS_NOTEPRINT, new Object[0]));
            return;
        }
        // The form id starts as the shown form's id. A list view replaces it with the list's
        // entity type, and a mobile view with its form config's entity type. getRealBillFormId
        // then maps the result.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (this.getView() instanceof IListView) {
            formId = ((ListView) this.getView()).getEntityTypeId();
        }
        if(this.getView() instanceof IMobileView) {
        	FormConfig fc = this.getView().getFormShowParameter().getFormConfig();	
        	formId = fc.getEntityTypeId();
        }

        formId = PrintServiceHelper.getRealBillFormId(formId);
        List<Object> pkids = this.getPKIds();

        String entityTypeId = TplMatcherUtil.getEntityTypeId(getView());
        Map<String, Set<String>> entryPKs = new HashMap<>(16);
        // Entry keys are collected only when the user's print setting for this entity has
        // selectentry equal to "true"; otherwise an empty map is sent.
        if ("true".equals(isSelectEntry(entityTypeId))) {
            entryPKs = TplMatcherUtil.getEntryPKs(getView());
        }

        // isConfirm is true when sourceName is MessageCallBackType. In that case the empty and
        // partial-match checks below are skipped and pkids is narrowed to the bills that meet the
        // condition.
        boolean isConfirm = "MessageCallBackType".equals(this.getParameter().get("sourceName"));
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        String printcondition = null;
        String printconditionname = null;
        // Without a bill parameter both values stay null and no print condition is applied.
        if (billParameter != null) {
            printcondition = billParameter.getString("printconditionvalue");
            printconditionname = billParameter.getString("printcondition");
        }

        // 如果启用了打印条件，则打印选中数据中符合条件的。否则弹出提示信息：[所选数据不符合打印条件，不允许打印。]
        if (StringUtils.isNotBlank(printcondition)) {
            // The stored condition JSON becomes a QFilter on the bill entity. It is combined with
            // an "in" filter on the primary key, so loadFromCache returns only selected bills that
            // meet the condition.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(printcondition, FilterCondition.class);
            MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
            filterBuilder.buildFilter(true);
            QFilter qfFormBillParameter = filterBuilder.getQFilter();// 打印条件
            if (qfFormBillParameter != null) {
                QFilter[] filters = new QFilter[]{qfFormBillParameter, new QFilter(dt.getPrimaryKey().getName(), "in", pkids)};
                Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(formId, filters);
                // Example: with 5 keys selected and 3 matching, the user gets a yes/no
                // confirmation and the form is not opened. With 0 matching, a tip is shown and the
                // operation stops. With all 5 matching, the form opens with every key.
                if (!isConfirm) {
                    if (filterObjs.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选数据不符合打印条件，不允许打印。",
                                "AbstractPrint_28", BOS_NOTEPRINT, new Object[0]));
                        return;
                    }
                    // 部分数据不符合打印条件时，先请用户确认
                    if (pkids.size() > filterObjs.size()) {
                        String confirmTip = ResManager.loadKDString("批量打印时，所选数据中存在部分数据不满足打印条件，将只打印满足打印条件的数据，请确认是否继续打印",
                                "AbstractPrint_29", BOS_NOTEPRINT, new Object[0]);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, this.getConfirmTypes(), confirmCallBacks);
                        return;
                    }
                } else {
                    // In this branch no empty check runs, so zero matches open the form with an
                    // empty key list.
                    pkids = filterObjs.values().stream().map(x -> x.getPkValue()).collect(Collectors.toList());
                }
            }
        }

        // The modal bos_selecttemplate form receives everything as custom parameters; extParam,
        // appLogInfo and printLogParam are sent as JSON strings.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", formId);
        param.setCustomParam("pkids", pkids);
        param.setCustomParam("entryPks", entryPKs);
        param.setCustomParam("type", "selectTpl");
        param.setCustomParam("extParam", SerializationUtils.toJsonString(this.getExtParamFromOption()));
        param.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());

        // The option value is passed on unchanged as a string.
        if (this.getOption().containsVariable("showprogressrowcount")) {
            param.setCustomParam("showprogressrowcount", this.getOption().getVariableValue("showprogressrowcount"));
        }
        // Both log parameters are null when logging is disabled, and their keys are then left out
        // of the custom parameters.
        AppLogInfo appLogInfo = getAppLogInfo();
        if (appLogInfo != null) {
            param.setCustomParam("appLogInfo", SerializationUtils.toJsonString(appLogInfo));
        }
        PrintLogParam logParam = getPrintLogParam(formId);
        if(logParam != null){
            param.setCustomParam("printLogParam", SerializationUtils.toJsonString(logParam));
        }
        this.getView().showForm(param);
    }

    private String isSelectEntry(String formId) {

        // Reads the user's setting stored under the entity id plus "_printsetting"; the user id
        // string must parse as a long, or Long.parseLong throws NumberFormatException.
        String userId = RequestContext.get().getUserId();
        String key = formId + "_printsetting";
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        if (StringUtils.isNotBlank(setting)) {
            Map<String, Object> settingData = SerializationUtils.fromJsonString(setting, Map.class);
            // Returns "null" when the setting has no selectentry entry, which the caller treats
            // like "false"; a JSON boolean true becomes "true".
            return String.valueOf(settingData.get("selectentry"));
        }
        return "false";
    }

    private boolean logEnable(){
        return "true".equals(this.getParameter().get("logenable_logEnable"));
    }

    private AppLogInfo getAppLogInfo(){
        // Returns null when logging is off or PrintOpLogUtils.cancelOpLog reports true. Otherwise
        // it builds the log info from the operate key, the zh_CN operate name (empty when there is
        // no name) and the bill number.
        if (!logEnable()) {
            return null;
        }
        if (PrintOpLogUtils.cancelOpLog() ) {
            return null;
        }
        String billNo = getBillNo();
        String desc = "";
        if (StringUtils.isNotBlank(billNo)) {
            //编号%1$s，%2$s成功。
            desc = String.format(ResManager.loadKDString("编号%1$s，%2$s成功。","AbstractPrint_44",BOS_NOTEPRINT, new Object[0]),billNo, String.valueOf(getOperateName()));
        } else {
            //%s成功。
            desc = String.format(ResManager.loadKDString("%s成功。","AbstractPrint_39",BOS_NOTEPRINT, new Object[0]),String.valueOf(getOperateName()));
        }

        return PrintOpLogUtils.buildLogInfo(getView(),String.valueOf(getOperateKey()),String.valueOf(getOperateName() == null ? "" : getOperateName().getLocaleValue_zh_CN()),billNo);

    }

    /**
     * Gives a bill number only for a list with exactly one selected row, or for a non-list view
     * through OpFieldValueReader. No selection or several selected rows give "", and any exception
     * is logged and also gives "".
     */
    private String getBillNo(){
        String billNo = "";
        try {
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(this.getView());
            //列表打印操作仅选中一行时取该行的billno
            if (getView() instanceof IListView) {
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                if (selectedRows.size() == 1) {
                    billNo = selectedRows.get(0).getBillNo();
                }
            } else {
                //从当前打印表单取，如果当前打印的是单据没有billno则为""
                billNo = fieldValueReader.getBillNo(null);
            }
            return billNo;
        } catch (Exception e){
            log.error(e);
        }
        return "";

    }

    private PrintLogParam getPrintLogParam(String formId){
        if (!logEnable()) {
            return null;
        }
        // The entity id is the resolved real bill form id, and each primary key is paired with its
        // bill number.
        PrintLogParam logParam = new PrintLogParam();
        logParam.setEntityId(formId);
        logParam.setOpName(String.valueOf(getOperateName()));
        logParam.setPkBillNoMap(getPKIdBillNoMap(formId));
        return logParam;
    }

    /**
     * Returns the bill entity's bill-number property name, or "" when the entity is not a
     * BillEntityType or the metadata lookup throws.
     */
    private String getBillNoPropName(String entityId){
        try{
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            if (!(dataEntityType instanceof BillEntityType)) {
                return "";
            }
            BillEntityType billEntityType = (BillEntityType)dataEntityType;
            return billEntityType.getBillNo();
        } catch (Exception e){
            log.error(e);
        }
        return "";
    }

    /**
     * Pairs primary keys with bill numbers and takes the first source that applies. An entity
     * without a bill-number property maps each key from getPKIds to null. A non-blank printPkIds
     * option, a JSON list, loads those bills and reads the property. Otherwise the current view
     * supplies the pairs.
     */
    private Map<Object,String> getPKIdBillNoMap(String entityId){
        Map<Object,String> res = new HashMap<>(16);
        //没有单据编号属性时编号为null
        String billNoPropName = getBillNoPropName(entityId);
        if(StringUtils.isBlank(billNoPropName)){
            List<Object> pkIds = getPKIds();
            for (Object pkId : pkIds) {
                res.put(pkId,null);
            }
            return res;
        }

        String printPkIds;
        // The assignment inside the condition runs only when the variable exists, so printPkIds is
        // read once and checked for blankness in one step.
        if (this.getOption().containsVariable("printPkIds")&& StringUtils.isNotBlank(printPkIds = this.getOption().getVariableValue("printPkIds"))) {
            try {
                List<Object> pkIds = SerializationUtils.fromJsonStringToList(printPkIds,Object.class);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                Map<Object, DynamicObject> billObjMap = BusinessDataServiceHelper.loadFromCache(pkIds.toArray(),dataEntityType);
                for (Map.Entry<Object, DynamicObject> entry : billObjMap.entrySet()) {
                    res.put(entry.getKey(),entry.getValue().getString(billNoPropName));
                }
                return res;
            } catch (Exception e){
                // A malformed printPkIds is logged, and the code then falls through to the
                // view-based branches.
                log.error("printPkIds反序列化异常",e);
            }
        }

        // A mobile list adds nothing. A mobile bill adds its own key and bill number.
        if(this.getView() instanceof IMobileView){
            if(this.getView() instanceof IMobileListView){
                return res;
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            PKFieldProp pkProp = (PKFieldProp) this.getView().getModel().getDataEntityType().getPrimaryKey();
            // The key is added only when the key property's comparator returns false for it, the
            // same test getPKIds uses for form views.
            if(!pkProp.getValueComparator().compareValue(pkValue)){
                res.put(pkValue,dataEntity.getString(billNoPropName));
            }
        }else if (this.getView() instanceof IListView) {
            // Bill numbers come from the selected rows themselves; if a key appears twice, the
            // later row's number is kept.
            ListSelectedRowCollection listSelectedRowCollection = ((IListView)this.getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                    Object pkv = selectedRow.getPrimaryKeyValue();
                    res.put(pkv,selectedRow.getBillNo());
                }
            }
        } else {
            // IReportView
            if(this.getView() instanceof IReportView){
                return res;
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // A null key is skipped before the comparator is asked.
            if(pkValue != null){
                PKFieldProp pkProp = (PKFieldProp) this.getView().getModel().getDataEntityType().getPrimaryKey();
                if(!pkProp.getValueComparator().compareValue(pkValue)){
                    res.put(pkValue,dataEntity.getString(billNoPropName));
                }
            }
        }

        return res;
    }

    /**
     * 暂只处理单据和列表
     */
    private List<Object> getPKIds(){
        // Collects the keys to print: the current MobileBillView bill unless its key is null or
        // the string "0", or each distinct selected list key in selection order, or the form
        // bill's key. Other mobile views and report views give an empty list.
        List<Object> pkids = new ArrayList<>();
        if (this.getView() instanceof IMobileView) {
            if (this.getView() instanceof MobileBillView) {
                DynamicObject obj = this.getView().getModel().getDataEntity();
                Object pkValue = this.getView().getModel().getDataEntityType().getPrimaryKey().getValue(obj);
                String defaultPk = "0";
                if (pkValue != null && !defaultPk.equals(pkValue)) {
                    pkids.add(pkValue);
                }
            }
        } else if (this.getView() instanceof IListView) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView)this.getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow listSelectedRowValue: listSelectedRowCollection) {
                    Object pkv = listSelectedRowValue.getPrimaryKeyValue();
                    // contains keeps a key that appears in several selected rows, such as rows
                    // from different entries of one bill, from being added twice.
                    if(!pkids.contains(pkv)){
                        pkids.add(pkv);
                    }
                }
            }
        } else {
            // IReportView
            if(!(this.getView() instanceof IReportView)){
                Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
                PKFieldProp pkProp = (PKFieldProp) this.getView().getModel().getDataEntityType().getPrimaryKey();
                // A null key property is skipped here, so no key is added in that case.
                if(pkProp != null && !pkProp.getValueComparator().compareValue(pkValue)){
                    pkids.add(pkValue);
                }
            }
        }
        return pkids;
    }
}
