/*
 * Bridges a form view to a print-condition service class that is looked up by name and called
 * through reflection. newPrintCondition asks buildPrintJobByNewCondition for a result map with the
 * keys "status", "jobs", "unMatchBillIds" and "unUseTempIds". It then either returns the jobs for
 * direct printing or opens the modal template-selection form through showSelectPrintNew, with
 * SelectTplParam carrying the dialog inputs. setJob and diffPrintJobs split jobs into old and new
 * lists by the template type stored in bos_manageprinttpl. The reflective wrappers catch every
 * exception, log it and return false or an empty map, so callers cannot tell a failure from an
 * absent configuration.
 */
package kd.bos.condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 新打印条件类
 */
public class PrintConditionUtils {
    private static final Log log = LogFactory.getLog(PrintConditionUtils.class);
    private static final String BOS_NOTEPRINT = "bos-noteprint";
    /**
     * Resolved through TypesContainer on each call, and a fresh instance is created each time. The
     * service class therefore needs a public no-argument constructor and public methods whose
     * names and argument lists fit the arrays passed to MethodUtils.invokeMethod.
     */
    private static final String CLASS_NAME = "kd.bos.print.business.scheme.service.PrintConditionServiceImpl";

    /**
     * 校验单据是否配置新打印条件
     *
     * @param entityTypeId 实体Id
     * @return boolean true 配置，false 未配置
     */
    public static boolean haveNewPrintCondition(String entityTypeId) {
        // A blank id returns before any class lookup, so no reflection happens for it.
        if (StringUtils.isBlank(entityTypeId)) {
            return false;
        }
        try {
            Class<?> factory = TypesContainer.getOrRegister(CLASS_NAME);
            // The result is cast to Boolean and then unboxed, so a null return throws
            // NullPointerException inside the try and ends in the catch, which returns false.
            return (Boolean) MethodUtils.invokeMethod(factory.newInstance(), "haveNewPrintCondition", new Object[]{entityTypeId});
        } catch (Exception e) {
            log.error("反射调用服务方法校验单据是否配置新打印条件出异常", e);
            // Any failure (class not found, missing method, exception inside the service) gives
            // the same false as "not configured".
            return false;
        }

    }

    /**
     * 根据新打印条件构建打印任务
     *
     * @param view           界面对象
     * @param billFormNumber 实体Id
     * @param pkIds          数据pkId
     * @return 打印任务构建结果
     */
    public static Map<String, Object> buildPrintJobByNewCondition(IFormView view, String billFormNumber, List<Object> pkIds,
                                                                  final Map<String, Object> wfParams, final Object defaultPrinter) {
        try {
            Class<?> factory = TypesContainer.getOrRegister(CLASS_NAME);
            // The caption is read without null checks, so a missing form config or caption throws
            // inside the try and ends in the empty map.
            FormConfig formConfig = view.getFormShowParameter().getFormConfig();
            String caption = formConfig.getCaption().getLocaleValue();
            // Element order must match the parameter order of the service's
            // buildPrintJobByCondition, because MethodUtils selects the method from these
            // arguments.
            Object[] params = {billFormNumber, pkIds, view, defaultPrinter, caption, wfParams};
            return (Map<String, Object>) MethodUtils.invokeMethod(factory.newInstance(), "buildPrintJobByCondition", params);
        } catch (Exception e) {
            log.error("反射调用服务方法构建打印任务出现异常", e);
            // The empty map has no "status" key, so newPrintCondition turns this failure into code
            // -1.
            return Collections.emptyMap();
        }
    }


    /**
     * 老栏目，新打印条件获取打印任务
     */
    public static Tuple<Integer, List<PrintJob>> newPrintCondition(IFormView view, String billFormNumber, String type, List<Object> pkIds, Object printerId, boolean showSelectPrintForm) {
        // Returns 1 when the jobs can print directly, 0 when the selection dialog has been opened,
        // and -1 when the call failed or the status was not "0". The workflow map passed on is
        // always empty here.
        Map<String, Object> workflowParam = new HashMap<>(16);
        // A null printer id is sent to the service as an empty string.
        Object printer = printerId == null ? "" : printerId;
        Map<String, Object> result = PrintConditionUtils.buildPrintJobByNewCondition(view, billFormNumber, pkIds, workflowParam, printer);
        // The status is compared through toString, so both the string "0" and the number 0 count
        // as success.
        if (result.get("status") != null && "0".equals(result.get("status").toString())) {
            Object unMatchBillIdObj = result.get("unMatchBillIds");
            Object unUseTempIdObj = result.get("unUseTempIds");
            Object jobObj = result.get("jobs");
            List<PrintJob> jobs = new ArrayList<>(0);
            List<Object> unMatchBillIds = null;
            List<String> unUseTempIds = null;
            // Values that are not lists leave these variables null, and the casts do not check
            // element types.
            if (unMatchBillIdObj instanceof List) {
                unMatchBillIds = (List<Object>) unMatchBillIdObj;
            }
            if (unUseTempIdObj instanceof List) {
                unUseTempIds = (List<String>) unUseTempIdObj;
            }
            if (jobObj instanceof List) {
                // A JSON round trip turns whatever element type the service returned, such as
                // maps, into PrintJob instances. A non-list "jobs" value leaves an empty list.
                String jobStr = SerializationUtils.toJsonString(jobObj);
                if (StringUtils.isNotBlank(jobStr)) {
                    jobs = SerializationUtils.fromJsonStringToList(jobStr, PrintJob.class);
                }

            }
            // Any unmatched record opens the dialog with no preselected templates and
            // isShowPrintType false. The call still returns 0 with the jobs that did match.
            if (!CollectionUtils.isEmpty(unMatchBillIds)) {
                showSelectPrintNew(view, billFormNumber, type, jobs, unMatchBillIds, unUseTempIds, new LinkedHashSet<>(0), false, showSelectPrintForm, pkIds);
                return new Tuple<>(0, jobs);
            }
            // This branch covers a single record that matched more than one template. For example,
            // pkIds [1001] with jobs for templates 7 and 9 gives matchIds {"7","9"} and a dialog
            // asking for the print type. A batch with several jobs skips this branch and returns
            // 1.
            if (!CollectionUtils.isEmpty(pkIds) && pkIds.size() == 1 && !CollectionUtils.isEmpty(jobs) && jobs.size() > 1) {
                // LinkedHashSet keeps the job order and collapses jobs that share a template id.
                Set<String> matchIds = new LinkedHashSet<>(16);
                for (PrintJob job : jobs) {
                    matchIds.add(String.valueOf(job.getTemplateId()));
                }
                showSelectPrintNew(view, billFormNumber, type, jobs, unMatchBillIds, unUseTempIds, matchIds, true, showSelectPrintForm, pkIds);
                return new Tuple<>(0, jobs);
            }
            return new Tuple<>(1, jobs);
        }
        return new Tuple<>(-1, Collections.emptyList());

    }


    /**
     * 老栏目，新打印条件获取打印任务
     */
    @Deprecated
    public static Tuple<Integer, List<PrintJob>> newPrintCondition(IFormView view, String billFormNumber, String type, List<Object> pkIds, Object printerId) {
        // Same as the six-argument form, with showSelectPrintForm fixed to false.
        return newPrintCondition(view, billFormNumber, type, pkIds, printerId, false);
    }


    /**
     * 新打印条件，打开过滤模板界面
     *
     * @param jobs                  模板匹配的可用的模板打印任务
     * @param unMatchBillIds        未匹配上打印条件的可用ID
     * @param unUseTempIds          不存在可用于赋值的打印模板
     * @param matchFilterTemplateId 匹配的数据的打印模板
     */
    public static void showSelectPrintNew(IFormView view, String entityId, String type, List<PrintJob> jobs,
                                          List<Object> unMatchBillIds, List<String> unUseTempIds, Set<String> matchFilterTemplateId, boolean isShowPrintType, boolean showSelectPrintForm, List<Object> sortPkIds) {
        // allPrint is never set here, so it stays false for callers of this overload.
        SelectTplParam selectTplParam = new SelectTplParam();
        selectTplParam.setView(view);
        selectTplParam.setEntityId(entityId);
        selectTplParam.setType(type);
        selectTplParam.setJobs(jobs);
        selectTplParam.setUnMatchBillIds(unMatchBillIds);
        selectTplParam.setUnUseTempIds(unUseTempIds);
        selectTplParam.setMatchFilterTemplateId(matchFilterTemplateId);
        selectTplParam.setShowPrintType(isShowPrintType);
        selectTplParam.setShowSelectPrintForm(showSelectPrintForm);
        selectTplParam.setSortPkIds(sortPkIds);
        showSelectPrintNew(selectTplParam);
    }


    /**
     * 新打印条件，打开过滤模板界面
     */
    public static void showSelectPrintNew(SelectTplParam selectTplParam) {
        // Copies every SelectTplParam field into custom parameters of a modal bos_selecttemplate
        // form and opens it. view must be non-null, because its show parameter supplies the
        // caption, the app id and passed-through keys.
        IFormView view = selectTplParam.getView();
        String entityId = selectTplParam.getEntityId();
        List<PrintJob> jobs = selectTplParam.getJobs();
        List<Object> unMatchBillIds = selectTplParam.getUnMatchBillIds();
        List<String> unUseTempIds = selectTplParam.getUnUseTempIds();
        List<Object> sortPkIds = selectTplParam.getSortPkIds();
        String type = selectTplParam.getType();
        boolean showSelectPrintForm = selectTplParam.isShowSelectPrintForm();
        FormShowParameter param = new FormShowParameter();

        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", entityId);
        String caption = "";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        FormConfig fc = formShowParameter.getFormConfig();
        // Unlike buildPrintJobByNewCondition, a missing config or caption is tolerated here and
        // leaves the job name empty.
        if (fc != null && fc.getCaption() != null) {
            caption = fc.getCaption().getLocaleValue();
        }
        param.setCustomParam("jobname", caption);
        // 设置应用Id
        param.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
        String text = "";
        // There are three cases. Empty or null jobs give the no-match message. Jobs together with
        // unmatched ids give the partial-match message and attach the job lists. Jobs with no
        // unmatched ids leave the text empty unless the print-type branch below sets it.
        if (CollectionUtils.isEmpty(jobs)) {
            // 没有匹配成功的打印任务
            text = ResManager.loadKDString("由于打印条件未匹配成功，请选择其他可用的打印模板。",
                    "AbstractPrint_2", BOS_NOTEPRINT, new Object[]{});
        } else if (!CollectionUtils.isEmpty(unMatchBillIds)) {
            // 有已经匹配成功的数据，也有匹配不成功的数据
            setJob(jobs, param);
            text = ResManager.loadKDString("批量打印时，存在不满足条件的数据，请选择其他可用的打印模板。",
                    "AbstractPrint_7", BOS_NOTEPRINT, new Object[]{});
        }
        // text=单据是否不因为打印条件不匹配而无法打印文案提示
        param.setCustomParam("text", text);
        // 不可用的打印模板ID
        param.setCustomParam("invisibleFilterTemplateId", SerializationUtils.toJsonString
                (unUseTempIds));
        // The unmatched ids are passed as a raw list (possibly null), while the unusable template
        // ids above are sent as a JSON string.
        param.setCustomParam("pkids", unMatchBillIds);
        param.setCustomParam("sortPkids", sortPkIds);
        //如果传入的type为需要组装excel数据的打印方式 则修改类型为"printexportexcel"
        if ("printexportexcel".equals(type)) {
            param.setCustomParam("type", "printexportexcel");
        } else if ("print".equals(type)) {
            param.setCustomParam("type", "print");
            param.setCustomParam("showSelectPrintForm", showSelectPrintForm);
        } else if (PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode().equals(type)) {
            param.setCustomParam("type", PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode());
        } else {
            param.setCustomParam("type", "printpreview");
        }
        // 匹配多个模板时，提示选择打印方式
        boolean showPrintType = selectTplParam.isShowPrintType();
        param.setCustomParam("isShowPrintType", showPrintType);
        // This branch overwrites "text" and calls setJob again. From newPrintCondition it is
        // reached only when no ids are unmatched, so nothing set earlier is lost in that path.
        // jobs must be non-null here, or diffPrintJobs throws.
        if (showPrintType) {
            setJob(jobs, param);
            text = ResManager.loadKDString("由于打印条件匹配多个模板，请选择打印方式。","AbstractPrint_38", BOS_NOTEPRINT, new Object[]{});
            param.setCustomParam("text", text);
            param.setCustomParam("matchFilterTemplateId", SerializationUtils.toJsonString
                    (selectTplParam.getMatchFilterTemplateId()));
        }
        param.setCustomParam("from", "newprintcondition");
        // Passes the caller's "extParam" and "showprogressrowcount" on to the dialog only when
        // they exist, so missing keys stay absent rather than null.
        if (view.getFormShowParameter().getCustomParams().containsKey("extParam")) {
            param.setCustomParam("extParam", view.getFormShowParameter().getCustomParams().get
                    ("extParam"));
        }
        if (view.getFormShowParameter().getCustomParams().containsKey("showprogressrowcount")) {
            param.setCustomParam("showprogressrowcount", view.getFormShowParameter().getCustomParams().get
                    ("showprogressrowcount"));
        }

        // The key is set only when true. A false value leaves it out entirely.
        if (selectTplParam.isAllPrint()) {
            param.setCustomParam("allPrint", true);
        }
        // showForm only opens the modal form, and this method returns before the user chooses a
        // template.
        view.showForm(param);

    }


    /**
     * Mutable holder for showSelectPrintNew with no validation. Unset references stay null and the
     * booleans default to false.
     */
    public static class SelectTplParam {
        private IFormView view;
        private String entityId;
        private String type;
        private List<PrintJob> jobs;
        private List<Object> unMatchBillIds;
        private List<String> unUseTempIds;
        private Set<String> matchFilterTemplateId;
        private boolean isShowPrintType;
        private boolean showSelectPrintForm;
        private List<Object> sortPkIds;
        //是一次性打印
        private boolean allPrint;

        public IFormView getView() {
            return view;
        }

        public void setView(IFormView view) {
            this.view = view;
        }

        public String getEntityId() {
            return entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<PrintJob> getJobs() {
            return jobs;
        }

        public void setJobs(List<PrintJob> jobs) {
            this.jobs = jobs;
        }

        public List<Object> getUnMatchBillIds() {
            return unMatchBillIds;
        }

        public void setUnMatchBillIds(List<Object> unMatchBillIds) {
            this.unMatchBillIds = unMatchBillIds;
        }

        public List<String> getUnUseTempIds() {
            return unUseTempIds;
        }

        public void setUnUseTempIds(List<String> unUseTempIds) {
            this.unUseTempIds = unUseTempIds;
        }

        public Set<String> getMatchFilterTemplateId() {
            return matchFilterTemplateId;
        }

        public void setMatchFilterTemplateId(Set<String> matchFilterTemplateId) {
            this.matchFilterTemplateId = matchFilterTemplateId;
        }

        public boolean isShowPrintType() {
            return isShowPrintType;
        }

        public void setShowPrintType(boolean showPrintType) {
            isShowPrintType = showPrintType;
        }

        public boolean isShowSelectPrintForm() {
            return showSelectPrintForm;
        }

        public void setShowSelectPrintForm(boolean showSelectPrintForm) {
            this.showSelectPrintForm = showSelectPrintForm;
        }

        public List<Object> getSortPkIds() {
            return sortPkIds;
        }

        public void setSortPkIds(List<Object> sortPkIds) {
            this.sortPkIds = sortPkIds;
        }

        public boolean isAllPrint() {
            return allPrint;
        }

        public void setAllPrint(boolean allPrint) {
            this.allPrint = allPrint;
        }

    }


    /**
     * Each list is serialized only when non-empty, so the dialog sees a missing key rather than an
     * empty JSON array.
     */
    private static void setJob(List<PrintJob> jobs, FormShowParameter param) {
        Map<String, List<PrintJob>> diffJobs = diffPrintJobs(jobs);
        List<PrintJob> newPrintJobs = diffJobs.get("newPrintJobs");
        if (!CollectionUtils.isEmpty(newPrintJobs)) {
            param.setCustomParam("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
        }
        List<PrintJob> oldPrintJobs = diffJobs.get("oldPrintJobs");
        if (!CollectionUtils.isEmpty(oldPrintJobs)) {
            param.setCustomParam("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
        }
    }

    private static Map<String, List<PrintJob>> diffPrintJobs(List<PrintJob> jobs) {
        // Template ids are gathered in job order, nulls included, and used as an "in" filter on
        // PRINTTPLID in a cached load of bos_manageprinttpl.
        List<Object> tplIds = jobs.stream().map(PrintJob::getTemplateId).collect(Collectors.toList());
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl",
                "id,type,printtplid_id", new QFilter[]{new QFilter("PRINTTPLID", "in", tplIds)});
        Map<String, String> config = new HashMap<>(16);
        // Builds a map from template id string to type. If two records share a template id, the
        // one iterated later wins.
        for (DynamicObject obj : dynamicObjectMap.values()) {
            String type = obj.getString("type");
            String tplId = obj.getString("printtplid_id");
            config.put(tplId, type);
        }
        List<PrintJob> oldPrintJobs = new ArrayList<>(10);
        List<PrintJob> newPrintJobs = new ArrayList<>(10);
        for (PrintJob job : jobs) {
            // Jobs without a template id are left out of both lists. For example, templates 11
            // (type "B"), 12 (type "A") and 13 (no record) give new [11] and old [12, 13], so
            // anything not typed "B" counts as old.
            if (job.getTemplateId() != null) {
                // The lookup uses toString, so a job's template id must print exactly as
                // printtplid_id does, or the job falls into the old list.
                String type = config.get(job.getTemplateId().toString());
                if ("B".equals(type)) {
                    newPrintJobs.add(job);
                } else {
                    oldPrintJobs.add(job);
                }
            }
        }
        Map<String, List<PrintJob>> result = new HashMap<>(2);
        result.put("oldPrintJobs", oldPrintJobs);
        result.put("newPrintJobs", newPrintJobs);
        return result;
    }

    /**
     * 获取数据ID匹配到的打印模板
     */
    public static Map<Object, List<Object>> getMatchIdsWithTemplate(String billFormNumber, List<Object> pkIds) {
        // Same reflective pattern as the other wrappers: the map's key and value types are not
        // checked, and any failure is logged and returns an empty map.
        try {
            Class<?> factory = TypesContainer.getOrRegister(CLASS_NAME);
            Object[] params = {billFormNumber, pkIds};
            return (Map<Object, List<Object>>) MethodUtils.invokeMethod(factory.newInstance(), "getMatchIdsWithTemplate", params);
        } catch (Exception e) {
            log.error("反射调用服务方法构建打印模版映射数据ID出现异常", e);
            return Collections.emptyMap();
        }
    }


}
