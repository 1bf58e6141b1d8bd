// Stand-in for the platform (absent here): the bill list control of a list view; queries the listed entity's stored rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class BillList extends Container {

    private static final String GRID_VIEW_KEY = "gridview";

    private final ListUserOption listUserOption = new ListUserOption();

    public BillList() {
        ListGridView gridView = new ListGridView();
        gridView.setKey(GRID_VIEW_KEY);
        getItems().add(gridView);
    }

    /** The user's list options (e.g. "ismergerows"). */
    public static class ListUserOption {

        private final Map<String, Object> listUserOptions = new HashMap<>();

        public Map<String, Object> getListUserOptions() {
            return listUserOptions;
        }
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public String getListGridViewKey() {
        return GRID_VIEW_KEY;
    }

    private AbstractListView listView() {
        return (AbstractListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    /** The client state of the grid: "selDatas" holds one [pk, entry pk] list per selected row. */
    public Map<String, Object> getEntryState() {
        List<Object> selDatas = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            selDatas.add(new ArrayList<>(Arrays.asList(row.getPrimaryKeyValue(), row.getEntryPrimaryKeyValue())));
        }
        Map<String, Object> state = new HashMap<>();
        state.put("selDatas", selDatas);
        return state;
    }

    /** The field keys of the shown columns. */
    public List<String> getListFields() {
        List<String> fields = new ArrayList<>();
        for (IListColumn column : listView().getShowListColumns()) {
            fields.add(column.getListFieldKey());
        }
        return fields;
    }

    /** One map per top-level grid item: listFieldKey, visible bits and, for groups, their items. */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Control item : getItems()) {
            if (item instanceof ListGridView) {
                for (Control child : ((ListGridView) item).getItems()) {
                    columns.add(controlColumn(child));
                }
            }
        }
        return columns;
    }

    private static Map<String, Object> controlColumn(Control control) {
        Map<String, Object> column = new HashMap<>();
        if (control instanceof IListColumn) {
            column.put("listFieldKey", ((IListColumn) control).getListFieldKey());
            column.put("visible", ((IListColumn) control).getVisible());
        } else if (control instanceof ListColumnGroup) {
            column.put("listFieldKey", ((ListColumnGroup) control).getListFieldKey());
            column.put("visible", 15);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Control child : ((ListColumnGroup) control).getItems()) {
                items.add(controlColumn(child));
            }
            column.put("items", items);
        }
        return column;
    }

    public FieldControlRules getFieldControlRules() {
        AbstractListView view = listView();
        return ServiceFactory.getService(PermissionService.class).getFieldControlRules(
            Long.parseLong(RequestContext.get().getUserId()), view.getFormShowParameter().getCheckRightAppId(),
            view.getBillFormId());
    }

    /** Rows start..start+count of the list (stored rows of the entity that pass the list filters). */
    public QueryResult queryBatchData(boolean reorder, int start, int count) {
        // Ignores reorder and reads the whole stored entity on every call, filtering it by the
        // list's QFilters before slicing out the page; the platform's list pages its query in the
        // database instead.
        DynamicObjectCollection rows = listRows();
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < rows.size() && i < start + count; i++) {
            page.add(rows.get(i));
        }
        return new QueryResult(page, getListFields());
    }

    /** The list rows of the selected bills. */
    public QueryResult getSelectedRowDatas(List<String> listFields, ListSelectedRowCollection selectedRows) {
        Set<String> pks = new HashSet<>();
        for (ListSelectedRow row : selectedRows) {
            pks.add(String.valueOf(row.getPrimaryKeyValue()));
        }
        DynamicObjectCollection data = new DynamicObjectCollection();
        for (DynamicObject row : listRows()) {
            if (pks.contains(String.valueOf(row.getPkValue()))) {
                data.add(row);
            }
        }
        return new QueryResult(data, listFields);
    }

    private DynamicObjectCollection listRows() {
        AbstractListView view = listView();
        List<QFilter> filters = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : DataStore.rows(view.getEntityTypeId())) {
            if (filters.stream().allMatch(f -> f.test(row))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
