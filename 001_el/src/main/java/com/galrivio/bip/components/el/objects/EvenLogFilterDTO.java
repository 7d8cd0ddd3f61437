package com.galrivio.bip.components.el.objects;

/**
 * Filter for a page of events read through SearchSpecification. Names are matched exactly; status
 * is the exact attribute value. Dates are "yyyy-MM-dd" and cover whole days. A missing page number
 * means the first page (0), a missing page size means 100.
 */
public class EvenLogFilterDTO {

    /**
     * Type and subtype are single names here, unlike the lists in EventLogHistoryFilterDTO.
     */
    private String type;
    private String subtype;
    private String name;
    private String status;
    private String startDate;
    private String endDate;
    private Integer pageNo;
    private Integer pageSize;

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

    /**
     * The attribute name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public Integer getPageNo() {
        return pageNo;
    }

    /**
     * Page numbers start at 0. With page size 100, page 2 starts at row 200.
     */
    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * Null means 100 rows per page. Any other value is used as given.
     */
    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
