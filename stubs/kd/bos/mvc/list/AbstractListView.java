// Stand-in for the platform (absent here): a list view: listed entity, shown columns, selected rows, paging.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView implements IListView {

    private String entityTypeId;
    private final List<IListColumn> listColumns = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final AbstractGrid.GridState gridState = new AbstractGrid.GridState();

    protected AbstractListView(ListShowParameter formShowParameter) {
        super(formShowParameter);
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        return super.createControl(key);
    }

    /** The bill form the list shows: the show parameter's, else the entity type id. */
    public String getBillFormId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return StringUtils.isNotBlank(billFormId) ? billFormId : entityTypeId;
    }

    public String getEntityTypeId() {
        return StringUtils.isNotBlank(entityTypeId) ? entityTypeId : getBillFormId();
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public ListModel getListModel() {
        return new ListModel(getEntityTypeId());
    }

    public List<IListColumn> getShowListColumns() {
        return listColumns;
    }

    /** Stand-in only: the shown columns; those that are controls become the items of the list's grid. */
    public void setListColumns(List<IListColumn> columns) {
        listColumns.clear();
        listColumns.addAll(columns);
        BillList billList = getControl("billlistap");
        for (Control item : billList.getItems()) {
            if (item instanceof ListGridView) {
                ((ListGridView) item).getItems().clear();
                for (IListColumn column : columns) {
                    if (column instanceof Control) {
                        ((Control) column).setView(this);
                        ((ListGridView) item).getItems().add((Control) column);
                    }
                }
            }
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Stand-in only: the rows the user selected. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    /** The grid's paging (current page, rows per page). */
    public AbstractGrid.GridState getGridState() {
        return gridState;
    }
}
