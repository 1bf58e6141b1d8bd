/*
 * Runs a print operation that renders new-format templates and opens the result in the installed
 * print client's preview. beforeInvokeOperation picks one of two routes. With the SKIP_VALIDATE
 * custom parameter, it can build a single PrintJob from a given template and record id and keep it
 * in specifyJob. Otherwise it checks the cloud print license, rejects mobile views and requires
 * the print client to be installed and online. invokeOperation then uses specifyJob if it is set,
 * or the parent's classified jobs, generates a task id, sends the new-template jobs to
 * PrintOperationHelper.printNewTpl and, for desktop views, launches the client preview with that
 * task id.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IMobileListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.print.service.util.PrintClientUtil;

/**
 * 打印子类
 * 客户端预览打印
 */
public class ClientPreview extends AbstractPrint {
    /** 指定套打模板id */
    public static final String SPECIFY_TEMPLATE = "SPECIFY_TEMPLATE";
    /** 是否使用保存的打印方案 */
    public static final String SPECIFY_SETTING_TPL = "SPECIFY_SETTING_TPL";
    /** 指定打印数据id*/
    public static final String SPECIFY_PKID = "SPECIFY_PKID";
    /**跳过校验 */
    public static final String SKIP_VALIDATE = "SKIP_VALIDATE";

    /** 指定的打印任务 */
    private PrintJob specifyJob;

    /**
     * Only the exact string "true" counts, so a Boolean true or the string "TRUE" in SKIP_VALIDATE
     * yields false.
     */
    private boolean isSkipValidate() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam(SKIP_VALIDATE);
        return "true".equals(customParam);
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {

        // The skip-validate route bypasses the license, mobile and client-online checks further
        // down.
        if(isSkipValidate()){
            Object specifyTemplate = null;
            // 移动端设置dataPkId
            if (this.getView() instanceof IMobileListView) {
                // A mobile list copies its first selected row's key into SPECIFY_PKID, so the
                // SPECIFY_PKID lookup below can find it.
                setMobileListCustomParamPkId();
            }

            // 如果有传了指定的打印模板及数据，则按该模板与数据生成打印内容
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // With none of the three specify keys present, the parent's normal preparation runs,
            // still without the license and client checks.
            if (!customParams.containsKey(SPECIFY_SETTING_TPL) && !customParams.containsKey(SPECIFY_TEMPLATE) && !customParams.containsKey(SPECIFY_PKID)) {
                return super.beforeInvokeOperation(opResult);
            }
            Object useDefaultTpl = customParams.get(SPECIFY_SETTING_TPL);

            // When SPECIFY_SETTING_TPL parses as true, the template comes from the saved print
            // setting's "templateid" and any SPECIFY_TEMPLATE value is ignored; a missing setting
            // leaves the template null.
            if (useDefaultTpl != null && Boolean.parseBoolean(useDefaultTpl.toString())) {
                Map<String, Object> printSetting = getPrintSetting();
                if (printSetting != null) {
                    specifyTemplate = printSetting.get("templateid");
                }
            } else {
                specifyTemplate = customParams.get(SPECIFY_TEMPLATE);
            }
            Object specifyPkId = customParams.get(SPECIFY_PKID);
            // Both a template and a record id are required. The job then covers exactly one
            // record, and returning true skips the parent's beforeInvokeOperation. If either is
            // missing, the operation stops without a message.
            if (specifyTemplate != null && specifyPkId != null) {
                specifyJob = new PrintJob(this.getView().getPageId(), TplMatcherUtil.getEntityTypeId(this.getView()));
                ArrayList<Object> pkIds = new ArrayList<>(1);
                pkIds.add(specifyPkId);
                specifyJob.setBillIds(pkIds);
                specifyJob.setTemplateId(specifyTemplate);
                return true;
            } else {
                return false;
            }
        }

        LicenseCheckResult licenseCheckResult = PrintClientUtil.checkCloudPrintLicense();
        if(!licenseCheckResult.getHasLicense()){
            this.getView().showTipNotification(licenseCheckResult.getMsg());
            return false;
        }
        // Mobile views stop here, so only the skip-validate route leads a mobile view on to the
        // mobile preview type set in invokeOperation.
        if(this.getView() instanceof IMobileView){
            this.getView().showTipNotification(ResManager.loadKDString("移动端不支持打印预览。", "ClientPreview_2", "bos-noteprint", new Object[0]));
            return false;
        }
        // A client that is not installed gets install tips; an installed client that is offline
        // gets the tip below.
        if(!PrintClientUtil.existNewService()){
            PrintOperationHelper.clientInstallTips(this.getView());
            return false;
        }
        if(!PrintClientUtil.existOnlineNewService()){
            this.getView().showTipNotification(ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint", new Object[0]));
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

        OperationResult result = super.invokeOperation();
        List<PrintJob> printjobs;
        List<PrintJob> newPrintJobs;
        if(specifyJob == null){
            printjobs = this.getPrintJobs();
            // An empty job list marks the result failed, with the same message stored in the
            // result and shown as a tip.
            if (printjobs == null || printjobs.isEmpty()) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", "bos-noteprint", new Object[0]));
                this.getView().showTipNotification(ResManager.loadKDString("没有数据需要打印。", "AbstractPrint_8", "bos-noteprint", new Object[0]));
                return result;
            }
            Map<String, List<PrintJob>> classifyPrintJob = this.classifySortPrintJob(printjobs);
            newPrintJobs = classifyPrintJob.get("newPrintJobs");
            List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");

            // Old-format templates cannot go to the client, so a tip is shown and those jobs are
            // dropped. The method returns early only when the new-job list exists and is empty;
            // otherwise the new jobs continue.
            if (oldPrintJobs != null && oldPrintJobs.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("旧模板不支持客户端打印，请升级为新模板后使用。", "Print_6", "bos-noteprint", new Object[0]));
                if (newPrintJobs == null || newPrintJobs.size() > 0) {
                }else{
                    return result;
                }
            }
        }else {
            // A specified job is treated as a new-template job without classification.
            printjobs = new ArrayList<>(1);
            printjobs.add(specifyJob);
            newPrintJobs = printjobs;
        }


        String printLangStr;
        // The language comes from the saved setting's "printlang" and falls back to the current
        // request language.
        if ((printLangStr = (String) this.getPrintSetting().get("printlang")) == null) {
            printLangStr = RequestContext.get().getLang().toString();
        }

        // The task id is a fresh long id for "t_svc_printresult". It is also returned in the
        // result's custom data under "taskId".
        String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));

        Map<String, String> customData = new HashMap(1);
        customData.put("taskId", printTaskId);
        result.setCustomData(customData);

        PrintOperationHelper.PrintOperateParam newPrintParam = new PrintOperationHelper.PrintOperateParam(this.getPageId(),
                this.getFormId(), printTaskId, "", this.getDefaultTemplateId().toString(), printLangStr, new ArrayList(0), newPrintJobs, this.getExtParamMap());
        if(getView() instanceof IMobileView){
            newPrintParam.setExpType(PrintWork.EXP_TYPE.EXP_MOBILEPREVIEW);
        }else {
            newPrintParam.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW);
        }
        PrintOperationHelper.printNewTpl(newPrintParam);


        // String.valueOf of a long is never blank, so this test depends only on the view being
        // non-mobile.
        if (StringUtils.isNotBlank(printTaskId) && !(getView() instanceof IMobileView) ) {
            Map<String, Object> extParam = new HashMap<>(0);
            // A fresh map is used when the print param has no ext params, so the skip flag can
            // still be stored; otherwise the flag is added to that same map.
            if (!CollectionUtils.isEmpty(newPrintParam.getExtParam())) {
                extParam = newPrintParam.getExtParam();
            }
            final boolean skipPcFilter = this.getOption().containsVariable("bos_print_skip_pcfilter")
                    && "true".equals(this.getOption().getVariableValue("bos_print_skip_pcfilter"));
            if (skipPcFilter) {
                extParam.put("bos_print_skip_pcfilter", "true");
            }
            // The ext params reach the client preview through the page cache as JSON under
            // "extParam".
            this.getView().getPageCache().put("extParam", SerializationUtils.toJsonString(extParam));
            // Unlike printNewTpl, the client preview receives every job as JSON, including
            // old-template ones, together with the task id and the selected keys.
            PrintOperationHelper.clientPreview(this.getView(), this.getView(), printTaskId, this.getPKIds(), SerializationUtils.toJsonString(printjobs));
        }
        return result;
    }

    /**
     * 设置打印数据id
     */
    private void setMobileListCustomParamPkId() {
        // Only the first selected row is used; with no selection, SPECIFY_PKID is left as it was.
        ListSelectedRowCollection listSelectedRowCollection = ((IMobileListView) this.getView()).getSelectedRows();
        if (listSelectedRowCollection.isEmpty()) {
            return;
        }
        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
        Object pkv = listSelectedRow.getPrimaryKeyValue();
        this.getView().getFormShowParameter().setCustomParam(SPECIFY_PKID, pkv);
    }

}
