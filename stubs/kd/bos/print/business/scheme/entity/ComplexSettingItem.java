// Stand-in for the platform (absent here): one row of a print condition: a filter and the template it selects (a JSON bean).
package kd.bos.print.business.scheme.entity;

public class ComplexSettingItem {
    private boolean enable;
    private int filtertype;
    private String filtercondition;
    private String filtertemplateid;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** 1: a query condition; 2: "other", takes the bills no condition took. */
    public int getFiltertype() {
        return filtertype;
    }

    public void setFiltertype(int filtertype) {
        this.filtertype = filtertype;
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
