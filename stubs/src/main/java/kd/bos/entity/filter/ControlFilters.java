// Stand-in of the host platform API: the field filters the user set on a list; the last one set is current.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();
    private ControlFilter current;

    public void setFilter(String fieldName, List<Object> values) {
        current = new ControlFilter(fieldName, values);
        filters.put(fieldName, current);
    }

    public List<Object> getFilter(String fieldName) {
        ControlFilter f = filters.get(fieldName);
        return f == null ? null : f.getValue();
    }

    public ControlFilter getCurrentControlFilter() { return current; }

    public Map<String, ControlFilter> getFilters() { return filters; }
}
