// Stand-in for the platform (absent here): how a list form is opened (bill form id, lookup, filters).
package kd.bos.list;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** A bill list is captioned with its bill's name. */
    @Override
    public FormConfig getFormConfig() {
        FormConfig config = super.getFormConfig();
        if (config != null && config.getCaption() == null && billFormId != null) {
            config.setCaption(FormMetadataCache.getFormConfig(billFormId).getCaption());
        }
        return config;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
