// Stand-in for the platform (absent here): one print job, a template and the bills it prints (a JSON bean).
package kd.bos.print;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;
import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

/**
 * Holds page, form, template, printer, bill ids and entry ids per entity; the data provider
 * accessors carry fastjson JSONField marks that keep the provider out of serialization and
 * deserialization. The no-argument constructor leaves every field null or false.
 */
public class PrintJob {
    private String pageId;
    private String formId;
    private String name;
    private String type;
    private String orderBy;
    private Object templateId;
    private Object printerId;
    private boolean sample;
    private List<Object> billIds;
    private Map<String, Set<String>> billEntityIds;
    private Map<String, Object> workFlowParams;
    private IPrintDataProvider dataProvider;

    public PrintJob() {
    }

    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public Object getPrinterId() {
        return printerId;
    }

    public void setPrinterId(Object printerId) {
        this.printerId = printerId;
    }

    public boolean isSample() {
        return sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public Map<String, Set<String>> getBillEntityIds() {
        return billEntityIds;
    }

    public void setBillEntityIds(Map<String, Set<String>> billEntityIds) {
        this.billEntityIds = billEntityIds;
    }

    public Map<String, Object> getWorkFlowParams() {
        return workFlowParams;
    }

    public void setWorkFlowParams(Map<String, Object> workFlowParams) {
        this.workFlowParams = workFlowParams;
    }

    @JSONField(serialize = false, deserialize = false)
    public IPrintDataProvider getDataProvider() {
        return dataProvider;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setDataProvider(IPrintDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }
}
