// Stand-in for the platform (absent here): a filter editor over an entity's fields; its state is the condition shown.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition value;

    /** The condition the grid currently shows. */
    public static class FilterGridState {

        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** Shows the condition (the user editing the grid sets it the same way). */
    public void SetValue(FilterCondition value) {
        this.value = value;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(value);
    }
}
