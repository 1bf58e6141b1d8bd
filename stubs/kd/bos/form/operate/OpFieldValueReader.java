// Stand-in for the platform (absent here): reads bill fields (the bill number) of the data an operation runs on.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.form.IFormView;

public class OpFieldValueReader {

    private final IFormView view;

    private OpFieldValueReader(IFormView view) {
        this.view = view;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view);
    }

    /** The bill number of the row given (null: the view's data); "" when the entity has no bill number field. */
    public String getBillNo(DynamicObject dataEntity) {
        DynamicObject data = dataEntity != null ? dataEntity : view.getModel().getDataEntity();
        if (data == null || !(data.getDynamicObjectType() instanceof BillEntityType)) {
            return "";
        }
        String field = ((BillEntityType) data.getDynamicObjectType()).getBillNo();
        String billNo = field == null ? null : data.getString(field);
        return billNo == null ? "" : billNo;
    }
}
