/*
 * Holds the older history filter. HistoryRepositoryImpl.findAll copies each of its nine properties
 * one to one into an EventHistoryFilterDTO and runs the same query, so every rule of the newer
 * filter applies here. It has no sort properties, so the copy leaves sorting as the new object
 * holds it by default.
 */
package com.galrivio.bip.components.el.objects;

import java.util.List;

/**
 * The older history filter, kept for callers that still send it; EventHistoryFilterDTO replaces
 * it. Type, subtype and attribute names are lists of names; dates are
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". Page numbers start at 0.
 */
public class EventLogHistoryFilterDTO {

    /**
     * A null or empty list adds no condition and matches every name.
     */
    private List<String> type;
    private List<String> subType;
    private List<String> name;
    /**
     * Either bound may be null, which leaves that side open. Both bounds are inclusive.
     */
    private String startDate;
    private String endDate;
    /**
     * Null or empty means one row per event. A function that aggregate() does not map makes the
     * search fail with HistorianRuntimeException.
     */
    private List<AggregateFunction> functions;
    private List<GroupBy> groupBy;
    /**
     * pageNo times pageSize is the row offset: page 2 with size 100 starts at row 200. Downloads
     * ignore both.
     */
    private Integer pageNo;
    private Integer pageSize;

    public List<String> getType() {
        return type;
    }

    public void setType(List<String> type) {
        this.type = type;
    }

    public List<String> getSubType() {
        return subType;
    }

    public void setSubType(List<String> subType) {
        this.subType = subType;
    }

    public List<String> getName() {
        return name;
    }

    public void setName(List<String> name) {
        this.name = name;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public List<AggregateFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<AggregateFunction> functions) {
        this.functions = functions;
    }

    public List<GroupBy> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<GroupBy> groupBy) {
        this.groupBy = groupBy;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
