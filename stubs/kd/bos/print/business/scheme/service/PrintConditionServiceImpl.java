// Stand-in for the platform (absent here): builds print jobs from a bill's print condition (called by class name).
package kd.bos.print.business.scheme.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.business.scheme.dao.PrintConditionDao;
import kd.bos.print.business.scheme.entity.ComplexSettingItem;
import kd.bos.print.business.scheme.util.PrintConditionHelpUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrintConditionServiceImpl {

    public Boolean haveNewPrintCondition(String entityTypeId) {
        return PrintConditionHelpUtils.validateCondition(PrintConditionDao.getPrintConditionByBillNumber(entityTypeId)).item1;
    }

    /**
     * status "0" with jobs (one per condition row that took bills, then the "other" row), the bills
     * no row took and the templates that cannot be used; status "1" when the bill has no condition.
     */
    public Map<String, Object> buildPrintJobByCondition(String billFormNumber, List<Object> pkIds, IFormView view,
        Object defaultPrinter, String caption, Map<String, Object> wfParams) {
        Map<String, Object> result = new HashMap<>(4);
        Tuple<Boolean, Object> valid =
            PrintConditionHelpUtils.validateCondition(PrintConditionDao.getPrintConditionByBillNumber(billFormNumber));
        if (!valid.item1) {
            result.put("status", "1");
            return result;
        }
        @SuppressWarnings("unchecked")
        List<ComplexSettingItem> items = (List<ComplexSettingItem>) valid.item2;
        List<String> templateIds = PrintConditionHelpUtils.checkCondition(items).item2;
        List<String> usable = PrintConditionHelpUtils.checkTemplatePerm(billFormNumber, templateIds);
        List<String> unUseTempIds = new ArrayList<>(templateIds);
        unUseTempIds.removeAll(usable);

        MainEntityType dt = EntityMetadataCache.getDataEntityType(billFormNumber);
        String pkName = dt.getPrimaryKey().getName();
        List<PrintJob> jobs = new ArrayList<>(items.size());
        Set<String> taken = new HashSet<>(pkIds.size());
        ComplexSettingItem other = null;
        for (ComplexSettingItem item : items) {
            if (!item.isEnable() || !usable.contains(item.getFiltertemplateid())) {
                continue;
            }
            if (item.getFiltertype() == 2) {
                other = other == null ? item : other;
                continue;
            }
            if (item.getFiltercondition() == null || item.getFiltercondition().trim().isEmpty()) {
                continue;
            }
            FilterCondition condition = SerializationUtils.fromJsonString(item.getFiltercondition(), FilterCondition.class);
            FilterBuilder builder = new FilterBuilder(dt, condition, true);
            builder.buildFilter(true);
            QFilter[] filters = {new QFilter(pkName, "in", pkIds), builder.getQFilter()};
            List<Object> billIds = new ArrayList<>(QueryServiceHelper.queryPrimaryKeys(billFormNumber, filters, "", -1));
            if (!billIds.isEmpty()) {
                jobs.add(newJob(view, billFormNumber, billIds, defaultPrinter, item, caption, wfParams));
                billIds.forEach(id -> taken.add(String.valueOf(id)));
            }
        }
        List<Object> rest = new ArrayList<>();
        for (Object pk : pkIds) {
            if (!taken.contains(String.valueOf(pk))) {
                rest.add(pk);
            }
        }
        List<Object> unMatchBillIds = new ArrayList<>();
        if (other != null && !rest.isEmpty()) {
            jobs.add(newJob(view, billFormNumber, rest, defaultPrinter, other, caption, wfParams));
        } else {
            unMatchBillIds = rest;
        }
        result.put("status", "0");
        result.put("jobs", jobs);
        result.put("unMatchBillIds", unMatchBillIds);
        result.put("unUseTempIds", unUseTempIds);
        return result;
    }

    private static PrintJob newJob(IFormView view, String formId, List<Object> billIds, Object printer,
        ComplexSettingItem item, String caption, Map<String, Object> wfParams) {
        PrintJob job = new PrintJob(view.getPageId(), formId);
        job.setBillIds(billIds);
        job.setPrinterId(printer);
        job.setTemplateId(item.getFiltertemplateid());
        job.setName(caption);
        job.setWorkFlowParams(wfParams);
        return job;
    }
}
