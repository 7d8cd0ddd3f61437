package com.galrivio.bip.components.el.objects;

import java.util.List;
import java.util.Map;

/**
 * A measurement offered as a search filter: its name, its fields with their data types and its
 * tag values.
 */
public class FilterDTO {

    /**
     * Used as the measurement name.
     */
    private String eventType;
    private String filterName;
    /**
     * Field name to data type ("number", "string", "boolean", ...).
     */
    private Map<String, String> fieldwithDataType;
    private List<String> fieldTags;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * The stored map itself is returned, so changes made through it change this filter.
     */
    public Map<String, String> getFieldwithDataType() {
        return fieldwithDataType;
    }

    public void setFieldwithDataType(Map<String, String> fieldwithDataType) {
        this.fieldwithDataType = fieldwithDataType;
    }

    /**
     * The stored list itself is returned, not a copy.
     */
    public List<String> getFieldTags() {
        return fieldTags;
    }

    public void setFieldTags(List<String> fieldTags) {
        this.fieldTags = fieldTags;
    }
}
