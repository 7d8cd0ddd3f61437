/*
 * Mutable filter for an event history query: which types, subtypes and names to match, a filter
 * string, a date window held as strings, aggregate functions and grouping, paging, sorting and
 * output options. A class-level StartEndDate constraint checks the date pair when the object is
 * validated. Fields marked @JsonIgnore hold working state that never comes from request JSON and
 * is set only by code through setters, such as field counts, data source creation dates and
 * group-by flags. clone() gives a shallow copy, so the scalar fields of a variant can be changed
 * without touching the original.
 */
package com.galrivio.bip.components.el.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galrivio.bip.components.el.validators.StartEndDate;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constraint names the properties by the strings "startDate" and "endDate"; renaming those
 * fields without updating these strings breaks the check.
 */
@StartEndDate.List({ @StartEndDate(startDate = "startDate", endDate = "endDate", message = "End date should be after start date.") })
public class EventHistoryFilterDTO implements Cloneable {

    private List<String> type;
    private List<String> subType;
    private List<String> name;
    private String filter;
    // Dates are kept as raw strings, and nothing here parses them.
    private String startDate;
    private String endDate;

    private List<AggregateFunction> functions;
    private List<GroupBy> groupBy;

    // Boxed paging values, so null means not supplied rather than zero.
    private Integer pageSize;
    private Integer pageNo;
    private String unit;
    // Boxed, so null means no value; it is paired with unit, which is a free-form string.
    private Long last;

    // Stored as given and may be null; getQueryType supplies the default.
    private QueryType queryType;
    private Integer dataSize;
    private Double nthPercentile;

    // Defaults apply when JSON omits the property, but an explicit null from the input or the
    // setter replaces them with null.
    private SortType sortType = SortType.asc;
    private SortAttribute sortAttribute = SortAttribute.date;

    private boolean downloadMedia;
    private boolean download;
    private boolean isPivoting;

    private Map<String, Map<String, String>> fieldDataTypes;

    // Excluded from JSON both ways, so it is set only by code through its setter and reads 0 until
    // then.
    @JsonIgnore
    private int totalFieldCount;

    private String bucketName;

    private LocalDateTime dateTimeFilter;

    @JsonIgnore
    private Map<String, String> dataSourceCreationDates;

    @JsonIgnore
    private Set<String> multiDsSameColumnDiffDataType;

    @JsonIgnore
    private int totalDSSize;

    // These group-by flags are independent of the groupBy list; nothing in this class derives one
    // from the other, so callers must keep them consistent.
    @JsonIgnore
    private boolean isGroupByTime;

    @JsonIgnore
    private boolean isRunQueryByField;

    @JsonIgnore
    private boolean isGroupByMonth;

    @JsonIgnore
    private boolean isGroupByYear;

    public static final Logger LOG = LoggerFactory.getLogger(EventHistoryFilterDTO.class);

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

    // A null field reads as QueryType.TABLE, so a request without queryType gets TABLE, while the
    // field itself stays null and clone() carries that null over.
    public QueryType getQueryType() {
        return queryType == null ? QueryType.TABLE : queryType;
    }

    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public SortAttribute getSortAttribute() {
        return sortAttribute;
    }

    public void setSortAttribute(SortAttribute sortAttribute) {
        this.sortAttribute = sortAttribute;
    }

    public String getUnit() {
        return unit;
    }

    public Long getLast() {
        return last;
    }

    public void setLast(Long last) {
        this.last = last;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isDownloadMedia() {
        return downloadMedia;
    }

    public void setDownloadMedia(boolean downloadMedia) {
        this.downloadMedia = downloadMedia;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isPivoting() {
        return isPivoting;
    }

    // setPivoting and isPivoting give the bean property the name "pivoting", not "isPivoting".
    public void setPivoting(boolean isPivoting) {
        this.isPivoting = isPivoting;
    }

    public LocalDateTime getDateTimeFilter() {
        return dateTimeFilter;
    }

    public void setDateTimeFilter(LocalDateTime dateTimeFilter) {
        this.dateTimeFilter = dateTimeFilter;
    }

    public Map<String, Map<String, String>> getFieldDataTypes() {
        return fieldDataTypes;
    }

    public void setFieldDataTypes(Map<String, Map<String, String>> fieldDataTypes) {
        this.fieldDataTypes = fieldDataTypes;
    }

    public int getTotalFieldCount() {
        return totalFieldCount;
    }

    public void setTotalFieldCount(int totalFieldCount) {
        this.totalFieldCount = totalFieldCount;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    // Shallow copy: scalar and boxed fields are copied, but the lists, maps and set are shared, so
    // mutating a list on the clone changes the original; assign a new collection to make them
    // diverge. The class implements Cloneable, so super.clone() does not throw here.
    @Override
    public EventHistoryFilterDTO clone() {
        EventHistoryFilterDTO clone = null;
        try {
            clone = (EventHistoryFilterDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            LOG.error(e.getMessage(), e);
        }
        return clone;
    }

    public Integer getDataSize() {
        return dataSize;
    }

    public void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }

    public Double getNthPercentile() {
        return nthPercentile;
    }

    public void setNthPercentile(Double nthPercentile) {
        this.nthPercentile = nthPercentile;
    }

    public Map<String, String> getDataSourceCreationDates() {
        return dataSourceCreationDates;
    }

    public void setDataSourceCreationDates(Map<String, String> dataSourceCreationDates) {
        this.dataSourceCreationDates = dataSourceCreationDates;
    }

    public Set<String> getMultiDsSameColumnDiffDataType() {
        return multiDsSameColumnDiffDataType;
    }

    public void setMultiDsSameColumnDiffDataType(Set<String> multiDsSameColumnDiffDataType) {
        this.multiDsSameColumnDiffDataType = multiDsSameColumnDiffDataType;
    }

    public int getTotalDSSize() {
        return totalDSSize;
    }

    public void setTotalDSSize(int totalDSSize) {
        this.totalDSSize = totalDSSize;
    }

    public boolean isGroupByTime() {
        return isGroupByTime;
    }

    public void setGroupByTime(boolean isGroupByTime) {
        this.isGroupByTime = isGroupByTime;
    }

    public boolean isRunQueryByField() {
        return isRunQueryByField;
    }

    public void setRunQueryByField(boolean isRunQueryByField) {
        this.isRunQueryByField = isRunQueryByField;
    }

    public boolean isGroupByMonth() {
        return isGroupByMonth;
    }

    public void setGroupByMonth(boolean isGroupByMonth) {
        this.isGroupByMonth = isGroupByMonth;
    }

    public boolean isGroupByYear() {
        return isGroupByYear;
    }

    public void setGroupByYear(boolean isGroupByYear) {
        this.isGroupByYear = isGroupByYear;
    }

}
