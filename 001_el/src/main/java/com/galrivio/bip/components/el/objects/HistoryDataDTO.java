package com.galrivio.bip.components.el.objects;

/**
 * One value of a time series in a history result.
 */
public class HistoryDataDTO {

    private Object value;
    /**
     * The time with a space instead of the "T".
     */
    private String date;
    /**
     * The time in ISO form, e.g. "2024-01-01T10:00:00.250".
     */
    private String eventTime;

    /**
     * date and eventTime are fixed at construction; only value can be changed later.
     */
    public HistoryDataDTO(Object value, String date, String eventTime) {
        this.value = value;
        this.date = date;
        this.eventTime = eventTime;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public String getEventTime() {
        return eventTime;
    }
}
