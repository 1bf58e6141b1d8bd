// Stand-in for the platform (absent here): a bill's main entity type naming its bill type, status and number fields.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billType;
    private String billStatus;
    private String billNo;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
