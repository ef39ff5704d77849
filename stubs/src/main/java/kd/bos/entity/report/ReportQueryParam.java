package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

/** Host stand-in (Kingdee Cosmic platform): the filter and custom parameters of a report query. */
public class ReportQueryParam {
    private final FilterParameter filter = new FilterParameter();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterParameter getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
