/*
 * Holds a history result in one of two shapes, each using its own subset of the properties.
 * HistoryRepositoryImpl fills only events and totalRows and returns one such object inside a list;
 * the series properties stay at their defaults there. In the series shape, type, subtype and
 * attributeName name the field, data holds its values in time order as added, and the aggregate
 * slots summarise them. The aggregate types differ from EventDTO, so values copied across may need
 * converting.
 */
package com.galrivio.bip.components.el.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A history result. As a table it holds one page of events and the total number of rows; as a
 * time series (widget) it holds one field of a data source and tag with its values and
 * aggregates.
 */
public class HistoryDTO {

    /**
     * Null until set. HistoryRepositoryImpl always sets a list it has built, so callers of that
     * repository get an empty list, not null, when nothing matches.
     */
    private List<EventDTO> events;
    /**
     * Counts every matching row or group, not just the page in events. For example, 250 matches
     * with page size 100 give pages of 100, 100 and 50, each carrying totalRows 250.
     */
    private Long totalRows;
    private String type;
    private String subtype;
    private String attributeName;
    /**
     * Starts empty, so values can be added to it.
     */
    private List<HistoryDataDTO> data = new ArrayList<>();
    private Long count;
    /**
     * min and max are strings here, while EventDTO keeps them as objects, so a numeric extreme
     * must be turned into text before it is stored.
     */
    private String min;
    private String max;
    /**
     * sum and avg are Double and count is Long; the remaining aggregates are untyped objects.
     */
    private Double sum;
    private Double avg;
    private Object median;
    private Object mode;
    private Object integral;
    private Object spread;
    private Object stddev;
    private Object first;
    private Object last;
    private Object top;
    private Object bottom;
    private Object percentile;

    public List<EventDTO> getEvents() {
        return events;
    }

    public void setEvents(List<EventDTO> events) {
        this.events = events;
    }

    public Long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(Long totalRows) {
        this.totalRows = totalRows;
    }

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

    public List<HistoryDataDTO> getData() {
        return data;
    }

    /**
     * Replaces the starting list. Passing null makes getData return null, so later additions
     * through getData would fail.
     */
    public void setData(List<HistoryDataDTO> data) {
        this.data = data;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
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

    public Object getPercentile() {
        return percentile;
    }

    public void setPercentile(Object percentile) {
        this.percentile = percentile;
    }
}
