// Stand-in for the platform (absent here): a tenant and its instance number.
package kd.bos.tenant;

public class TenantInfo {

    private final String instanceNumber;

    public TenantInfo(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }
}
