/*
 * Carries one row of a history result as plain properties: type, subtype, attribute name, a value,
 * two forms of the time, and one slot per aggregate function. HistoryRepositoryImpl.toEvent fills
 * it from a query row. Without functions it sets type, subtype, name, value and both times. With
 * functions it sets only the grouping columns that were selected, the grouped time text in date,
 * and the slots of the requested functions, leaving everything else null.
 */
package com.galrivio.bip.components.el.objects;

/**
 * One row of a history result: a field of a data source and tag with its value, or with the
 * results of the requested aggregate functions, at one time. The CSV export reads the properties
 * by name (type, attributeName, subtype, value, date and one per AggregateFunction).
 */
public class EventDTO {

    private String type;
    private String subtype;
    private String attributeName;
    /**
     * The raw value as the query returned it. In grouped rows it is set only when ATTRIBUTE_VALUE
     * is a group, and the last function overwrites it with the group's last value.
     */
    private Object value;
    /**
     * The time with a space instead of the "T", or the month or year group.
     */
    private String date;
    /**
     * The time in ISO form, e.g. "2024-01-01T10:00:00.250".
     */
    private String eventTime;
    /**
     * count, sum and avg are typed because toEvent converts the driver's Number into them. The
     * other aggregate slots keep whatever object the query returned.
     */
    private Long count;
    private Double sum;
    /**
     * Holds the result of both the avg and the mean function.
     */
    private Double avg;
    private Object min;
    private Object max;
    /**
     * Slots for functions that HistoryRepositoryImpl.aggregate does not map stay null in rows from
     * that repository.
     */
    private Object median;
    private Object mode;
    private Object integral;
    private Object spread;
    private Object stddev;
    /**
     * first and last are cut from a newline-joined GROUP_CONCAT in HistoryRepositoryImpl, so they
     * arrive as text even when the values are numeric.
     */
    private Object first;
    private Object last;
    private Object top;
    private Object bottom;
    private Object distinct;
    private Object percentile;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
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

    public void setDate(String date) {
        this.date = date;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Double getSum() {
        return sum;
    }

    public void setSum(Double sum) {
        this.sum = sum;
    }

    public Double getAvg() {
        return avg;
    }

    public void setAvg(Double avg) {
        this.avg = avg;
    }

    public Object getMin() {
        return min;
    }

    public void setMin(Object min) {
        this.min = min;
    }

    public Object getMax() {
        return max;
    }

    public void setMax(Object max) {
        this.max = max;
    }

    public Object getMedian() {
        return median;
    }

    public void setMedian(Object median) {
        this.median = median;
    }

    public Object getMode() {
        return mode;
    }

    public void setMode(Object mode) {
        this.mode = mode;
    }

    public Object getIntegral() {
        return integral;
    }

    public void setIntegral(Object integral) {
        this.integral = integral;
    }

    public Object getSpread() {
        return spread;
    }

    public void setSpread(Object spread) {
        this.spread = spread;
    }

    public Object getStddev() {
        return stddev;
    }

    public void setStddev(Object stddev) {
        this.stddev = stddev;
    }

    public Object getFirst() {
        return first;
    }

    public void setFirst(Object first) {
        this.first = first;
    }

    public Object getLast() {
        return last;
    }

    public void setLast(Object last) {
        this.last = last;
    }

    public Object getTop() {
        return top;
    }

    public void setTop(Object top) {
        this.top = top;
    }

    public Object getBottom() {
        return bottom;
    }

    public void setBottom(Object bottom) {
        this.bottom = bottom;
    }

    public Object getDistinct() {
        return distinct;
    }

    public void setDistinct(Object distinct) {
        this.distinct = distinct;
    }

    public Object getPercentile() {
        return percentile;
    }

    public void setPercentile(Object percentile) {
        this.percentile = percentile;
    }
}
