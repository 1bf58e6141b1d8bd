/*
 * Plugin for a dialog that edits a filter condition over the entity named by the "formid" custom
 * parameter. Before binding, it builds the grid's columns from entity metadata. Columns that
 * reference entities in HIDE_FIELD_SET are dropped for users whose base type is neither of the two
 * accepted ones. In grid-filter mode it trims the columns further and stores the time field names
 * in the page cache. After binding, it loads the saved condition, shows it, and writes a readable
 * description built from a time-adjusted copy. OK validates the condition and returns name,
 * condition and dataGridId to the parent. The cached time set written during beforeBindData is
 * read later by getFilterCondition.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.print.core.utils.FilterUtil;
import kd.bos.service.ITimeService;
import kd.bos.service.ServiceFactory;

public class FilterEdit extends AbstractFormPlugin {

    private static final String BOS_NOTEPRINT = "bos-noteprint";

    private static final String KEY_FFILTERGRID = "filtergridap";

    private static final String FORMID = "formid";

    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private final static IUserService userService = ServiceFactory.getService(IUserService.class);

    /**
     * Entity numbers of referenced data. A column whose entityId matches one of these twenty
     * entries is removed by hideFieldWhenExtUser.
     */
    private final static Set<String> HIDE_FIELD_SET = new HashSet<String>(2);

    static {
        // 以下字段不在筛选列表中展示
        HIDE_FIELD_SET.add("bd_supplier");
        HIDE_FIELD_SET.add("bd_bizpartner");
        HIDE_FIELD_SET.add("bos_user");
        HIDE_FIELD_SET.add("bos_org");
        HIDE_FIELD_SET.add("bd_customer");
        HIDE_FIELD_SET.add("bos_adminorg_structure");
        HIDE_FIELD_SET.add("srm_supplier");
        HIDE_FIELD_SET.add("perm_pswstrategy");
        HIDE_FIELD_SET.add("srm_imporvebillno");
        HIDE_FIELD_SET.add("pbd_certificationapplyno");
        HIDE_FIELD_SET.add("srm_aptitudebillno");
        HIDE_FIELD_SET.add("pds_tplconfig");
        HIDE_FIELD_SET.add("pur_bizperson");
        HIDE_FIELD_SET.add("bos_user_contacttype");
        HIDE_FIELD_SET.add("scp_bizperson");
        HIDE_FIELD_SET.add("pur_supuser");
        HIDE_FIELD_SET.add("bd_operatorgroup");
        HIDE_FIELD_SET.add("src_projectf7");
        HIDE_FIELD_SET.add("src_supplier");
        HIDE_FIELD_SET.add("pds_purdepart");
    }

    /**
     * Both buttons must be registered here, or click never receives their events.
     */
    @Override
    public void initialize() {
        this.addClickListeners("btnok");

        this.addClickListeners("btncancel");
        super.initialize();
    }

    /**
     * Grid-filter mode hides the name field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        if (isGridFilter()) {
            getView().setVisible(false, new String[] { "name" });
        }
    }

    /**
     * Column order of work: hide fields for external users, then apply the data-layout trimming,
     * then collect time fields from the final list. When formid is blank the grid is left
     * untouched, but the name is still bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Object entityNumber = this.getView().getFormShowParameter().getCustomParams().get(FORMID);
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber.toString());
            new EntityTypeUtil();
            boolean isGridFilter = isGridFilter();
            List<Map<String, Object>> cols = getFilterColumns(entityType, false);
            // 当前用户是内部人员时不隐藏字段
            cols = hideFieldWhenExtUser(cols);
            if (isGridFilter) {
                String filterEntityNumber = (String) this.getView().getFormShowParameter()
                        .getCustomParam("filterEntityNumber");
                cols = FilterUtil.hideFieldWhenDataLayOutFilter(filterEntityNumber, entityType, cols);
                // 记录时间类型的字段，用于时间类型处理
                Set<String> timeFieldSet = getTimeFieldSet(cols);
                // Stored as JSON in the page cache because it is read back in later events, in
                // afterBindData and click.
                this.getPageCache().put("timeFieldSet", SerializationUtils.toJsonString(timeFieldSet));
            }
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FFILTERGRID);
            filterGrid.setFilterColumns(cols);

            filterGrid.setEntityNumber(entityNumber.toString());
        }
        Object name = this.getView().getFormShowParameter().getCustomParams().get("name");
        this.getModel().setValue("name", name);
    }

    /**
     * The only caller passes false, so this flag never limits fields to the main entity. The cast
     * assumes a main entity type.
     */
    private List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType, boolean isOnlyMainEntityField) {
        List<Map<String, Object>> filterColumns = new ArrayList(10);
        MainEntityType mainType = (MainEntityType) dataEntityType;
        List<FilterField> filterFields = getFilterFields(mainType, isOnlyMainEntityField);
        for (FilterField filterField : filterFields) {

            Map<String, Object> filterColumn = filterField.createFilterColumn();
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }

    /**
     * Turns compatible product mode off and asks for multi-value base data fields as well.
     */
    private List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean isOnlyMainEntityField) {
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(dataEntityType);
        getFilterFieldsParameter.setbCompatibleProductMode(false);
        getFilterFieldsParameter.setOnlyMainEntityField(isOnlyMainEntityField);
        getFilterFieldsParameter.setNeedMulBasedataField(true);
        new EntityTypeUtil();

        return EntityTypeUtil.getFilterFields(getFilterFieldsParameter);
    }

    /**
     * 获取cols中时间类型的字段名
     */
    private Set<String> getTimeFieldSet(List<Map<String, Object>> cols) {
        Set<String> timeFieldSet = new HashSet<>(16);
        for (Map<String, Object> map : cols) {
            // Only columns whose type is exactly "time" count, and a missing fieldName is stored
            // as "null". For example, [{type:time, fieldName:begintime}, {type:text,
            // fieldName:memo}] gives {begintime}.
            if ("time".equals(map.get("type"))) {
                timeFieldSet.add(String.valueOf(map.get("fieldName")));
            }
        }
        return timeFieldSet;
    }

    private boolean isGridFilter() {
        // Grid mode depends only on the key being present, even if its value is null.
        return this.getView().getFormShowParameter().getCustomParams().containsKey("filterEntityNumber");
    }

    /**
     * Accepted users get the same list back. Others get a new list. A column without entityId
     * becomes "null", which is not in the set, so it is kept.
     */
    private List<Map<String, Object>> hideFieldWhenExtUser(List<Map<String, Object>> cols) {
        if (isInnerUser()) {
            return cols;
        }
        List<Map<String, Object>> newCols = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> colMap : cols) {
            String entityId = String.valueOf(colMap.get("entityId"));
            if (!HIDE_FIELD_SET.contains(entityId)) {
                newCols.add(colMap);
            }
        }
        return newCols;
    }

    /**
     * Looks up the current user's base type. Only 100 or 300 return true. A user absent from the
     * returned map yields "null", so that user's columns are filtered.
     */
    private boolean isInnerUser() {
        List<Long> userId = new ArrayList<>(1);
        long currUserId = RequestContext.get().getCurrUserId();
        userId.add(currUserId);
        Map<Long, Integer> userBaseTypeByIds = userService.getUserBaseTypeByIds(userId);
        Integer type = userBaseTypeByIds.get(currUserId);
        return "100".equals(String.valueOf(type)) || "300".equals(String.valueOf(type));
    }

    /**
     * The grid shows the condition as saved, while the description is built from the time-adjusted
     * copy. A build error is shown as a notification, yet the description is still written from
     * whatever the builder produced. The method returns early when there is no saved condition or
     * formid is empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FFILTERGRID);

        FilterCondition filterCondition = loadFilter();
        if (filterCondition == null) {
            return;
        }
        FilterCondition toBuildFilterCondition = getFilterCondition(filterCondition);
        filterGrid.SetValue(filterCondition);

        Object formid = this.getView().getFormShowParameter().getCustomParams().get(FORMID);
        if (ObjectUtils.isEmpty(formid)) {
            return;
        }
        MainEntityType dataType = EntityMetadataCache.getDataEntityType((String) formid);

        filterGrid.getFilterGridState();
        FilterBuilder filterBuilder = new FilterBuilder(dataType, toBuildFilterCondition, false);
        filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
        filterBuilder.setUserService(this.getView().getService(kd.bos.service.IUserService.class));
        try {
            filterBuilder.buildFilter(false);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }

        this.getModel().setValue("description", filterBuilder.getFilterString());
        this.getView().updateView("description");
    }

    /**
     * 时间特殊处理：表格筛选时，将时间类型字段的筛选值设置为 0
     */
    private FilterCondition getFilterCondition(FilterCondition filterCondition) {
        // Rows are cloned so the caller's condition stays unchanged. The returned condition
        // carries only the rewritten rows. For example, a begintime row with values [{id:1,
        // value:"08:30"}] becomes [{id:1, value:"0"}].
        if (filterCondition == null) {
            return null;
        }

        if (isGridFilter()) {
            String timeFieldSetJson = this.getPageCache().get("timeFieldSet");
            Set<String> timeFieldSet = SerializationUtils.fromJsonString(timeFieldSetJson, Set.class);
            // If nothing was cached, or the set is empty, the original condition is returned as
            // is.
            if (CollectionUtils.isEmpty(timeFieldSet)) {
                return filterCondition;
            }
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

            List<SimpleFilterRow> newFilterRow = new ArrayList<>(filterRow.size());
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                SimpleFilterRow clone = simpleFilterRow.clone();

                if (timeFieldSet.contains(clone.getFieldName())) {
                    List<FilterValue> valueList = clone.getValue();
                    List<FilterValue> newValueList = new ArrayList<>(valueList.size());
                    for (FilterValue filterValue : valueList) {
                        FilterValue newValue = new FilterValue();
                        newValue.setId(filterValue.getId());
                        newValue.setValue("0");
                        newValueList.add(newValue);
                    }

                    clone.setValue(newValueList);
                }

                newFilterRow.add(clone);
            }

            FilterCondition condition = new FilterCondition();
            condition.setFilterRow(newFilterRow);
            return condition;
        }

        return filterCondition;
    }

    @Override
    public void click(EventObject evt) {
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key.toLowerCase(Locale.getDefault())) {
            case "btnok":
                FilterCondition filterCondition = getFilter();
                // 条件最大只支持5个
                if (isGridFilter() && filterCondition != null && filterCondition.getFilterRow().size() > 5) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("最大支持5个条件。", "FilterEdit_0", BOS_NOTEPRINT));
                    return;
                }
                FilterCondition toBuildFilterCondition = getFilterCondition(filterCondition);

                Object formid = this.getView().getFormShowParameter().getCustomParams().get(FORMID);
                MainEntityType dataType = EntityMetadataCache.getDataEntityType((String) formid);
                FilterBuilder filterBuilder = new FilterBuilder(dataType, toBuildFilterCondition, false);
                try {
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                }
                String filter = "";
                if (filterCondition != null) {
                    filter = SerializationUtils.toJsonString(filterCondition);
                }
                Map<String, Object> para = new HashMap<String, Object>();
                para.put("name", this.getModel().getValue("name"));
                para.put("condition", filter);
                para.put("dataGridId", this.getView().getFormShowParameter().getCustomParam("dataGridId"));
                this.getView().returnDataToParent(para);
                this.getView().close();
                break;
            case "btncancel":
                this.getView().close();
                break;
        }

    }

    private FilterCondition getFilter() {
        // Reads the condition currently entered in the grid.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FFILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        return filterGridState.getFilterCondition();
    }

    /**
     * 从页面参数加载过滤条件
     */
    private FilterCondition loadFilter() {
        // A blank or absent parameter returns null, which makes afterBindData skip loading.
        Object condition = this.getView().getFormShowParameter().getCustomParams().get("condition");
        if (StringUtils.isNotBlank(condition)) {
            return SerializationUtils.fromJsonString(condition.toString(), FilterCondition.class);
        }
        return null;
    }

}
