package kd.bos.form.plugin.print;

/**
 * One advanced-setting row of the print settings, as stored in the "complexsetting" list of the
 * user setting "<formid>_printsetting". Filter type 1 is a condition row and 2 the row for all
 * other bills; filtercondition holds the condition as JSON.
 */
public class ComplexSettingItem {

    private boolean enable;
    private int filtertype;
    private String filtername;
    private String filtercondition;
    private String filtertemplateid;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getFiltertype() {
        return filtertype;
    }

    public void setFiltertype(int filtertype) {
        this.filtertype = filtertype;
    }

    public String getFiltername() {
        return filtername;
    }

    public void setFiltername(String filtername) {
        this.filtername = filtername;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public void setFiltercondition(String filtercondition) {
        this.filtercondition = filtercondition;
    }

    public String getFiltertemplateid() {
        return filtertemplateid;
    }

    public void setFiltertemplateid(String filtertemplateid) {
        this.filtertemplateid = filtertemplateid;
    }
}
