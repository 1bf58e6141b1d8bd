// Stand-in for the platform (absent here): a print request handed to the print service (a bean).
package kd.bos.print.api;

import java.util.List;
import java.util.Map;

/**
 * Page, bill form, printer name, serviceN and extParam have setters only; copyNum starts at zero.
 */
public class PrintParam {
    private String pageId;
    private String billFormId;
    private String printLang;
    private String expType;
    private String printerId;
    private String printerName;
    private String serviceN;
    private int copyNum;
    private List<PrintTask> taskList;
    private Map<String, Object> extParam;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public String getPrinterId() {
        return printerId;
    }

    public void setPrinterId(String printerId) {
        this.printerId = printerId;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setServiceN(String serviceN) {
        this.serviceN = serviceN;
    }

    public int getCopyNum() {
        return copyNum;
    }

    public void setCopyNum(int copyNum) {
        this.copyNum = copyNum;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }
}
