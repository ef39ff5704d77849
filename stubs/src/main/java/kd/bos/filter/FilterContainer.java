package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;

/** Host stand-in (Kingdee Cosmic platform): the filter container of a list: its columns, listeners and context. */
public class FilterContainer extends Control {
    private final Context context = new Context();

    public Context getContext() {
        return context;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        addListener(listener);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        addListener(listener);
    }

    /**
     * Sets the container up with a common and a scheme column per field: its init listeners, then the plug-ins, are
     * told; the default values they give are recorded (host side).
     */
    public void init(List<String> fieldNames, Consumer<FilterContainerInitEvent> plugins) {
        List<FilterColumn> common = new ArrayList<>();
        List<FilterColumn> scheme = new ArrayList<>();
        for (String f : fieldNames) {
            common.add(new CommonFilterColumn(f));
            scheme.add(new SchemeFilterColumn(f));
        }
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, common, scheme);
        for (FilterContainerInitListener l : listeners(FilterContainerInitListener.class)) {
            l.filterContainerInit(evt);
        }
        plugins.accept(evt);
        Map<String, Object> defaults = new LinkedHashMap<>();
        for (FilterColumn c : common) {
            if (!c.getDefaultValues().isEmpty()) {
                defaults.put(c.getFieldName(), c.getDefaultValues());
            }
        }
        record("defaultValues", defaults);
    }

    /** A search with filter values: its search listeners, then the plug-ins, are told (host side). */
    public void search(SearchClickEvent evt, Consumer<SearchClickEvent> plugins) {
        record("search", evt.getFilterValues());
        for (SearchClickListener l : listeners(SearchClickListener.class)) {
            l.search(evt);
        }
        plugins.accept(evt);
    }

    /** What the filter applies to: the entry entity whose fields it filters. */
    public static class Context {
        private String entryEntity;

        public String getEntryEntity() {
            return entryEntity;
        }

        public void setEntryEntity(String entryEntity) {
            this.entryEntity = entryEntity;
        }
    }
}
