// Stand-in for the platform (absent here): one template and its bills inside a print request (a bean).
package kd.bos.print.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every field has a getter and a setter except entryPks, which can only be set.
 */
public class PrintTask {
    private String pageId;
    private String formId;
    private String tplId;
    private String printType;
    private List<Object> pkIds;
    private Map<String, Set<String>> entryPks;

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

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public void setEntryPks(Map<String, Set<String>> entryPks) {
        this.entryPks = entryPks;
    }
}
