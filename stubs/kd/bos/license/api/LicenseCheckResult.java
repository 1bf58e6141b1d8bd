// Stand-in for the platform (absent here): outcome of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {

    private boolean hasLicense;
    private String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
