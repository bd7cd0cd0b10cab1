// Stand-in of the host platform API: filter grid: its entity, filter columns and the condition the user entered.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private final FilterGridState state = new FilterGridState();

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() { return filterCondition; }
    }

    public String getEntityNumber() { return entityNumber; }

    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }

    public List<Map<String, Object>> getFilterColumns() { return filterColumns; }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) { this.filterColumns = filterColumns; }

    public FilterGridState getFilterGridState() { return state; }

    /** Shows (or, from a test, enters) a condition. */
    public void SetValue(FilterCondition condition) { state.filterCondition = condition; }
}
