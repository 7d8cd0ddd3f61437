/*
 * Holds one pivot row: the data source and tag it belongs to, its time both as display text and as
 * a LocalDateTime, and a map from column name to value. Column order does not come from this map;
 * it comes from the columns list of PivotHistoryTableDTO.
 */
package com.galrivio.bip.components.el.objects;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * One row of a pivot table: the values of one data source and tag at one time, keyed by column.
 */
public class PivotHistoryDTO {

    private String dsName;
    private String tag;
    private String dateTime;
    /**
     * Kept separately from dateTime; setting one does not update the other.
     */
    private LocalDateTime eventTime;
    private Map<String, Object> keyValues;

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public LocalDateTime getEventTime() {
        return eventTime;
    }

    public void setEventTime(LocalDateTime eventTime) {
        this.eventTime = eventTime;
    }

    public Map<String, Object> getKeyValues() {
        return keyValues;
    }

    public void setKeyValues(Map<String, Object> keyValues) {
        this.keyValues = keyValues;
    }
}
