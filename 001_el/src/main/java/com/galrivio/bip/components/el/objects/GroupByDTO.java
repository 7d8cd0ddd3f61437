/*
 * Holds the time and field grouping lists read from or written to JSON, with value-based equality
 * over both lists.
 */
package com.galrivio.bip.components.el.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GroupByDTO {

    /**
     * Jackson maps the JSON keys time_grouping and field_grouping onto these public fields.
     */
    @JsonProperty("time_grouping")
    public List<String> timeGrouping;

    @JsonProperty("field_grouping")
    public List<String> filedGrouping;

    public List<String> getTimeGrouping() {
        return timeGrouping;
    };
    public void setTimeGrouping(List<String> timeGrouping) {
        this.timeGrouping=timeGrouping;
    }
    public List<String> getFiledGrouping() {
        return filedGrouping;
    }
    public void setFiledGrouping(List<String> filedGrouping) {
        this.filedGrouping=filedGrouping;
    }

    @Override
    public int hashCode() {
        // Combines both lists' hashes with the usual 31 multiplier; when both lists are null the
        // result is 31*(31*1+0)+0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((filedGrouping == null) ? 0 : filedGrouping.hashCode());
        result = prime * result + ((timeGrouping == null) ? 0 : timeGrouping.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so an instance of a subclass is never equal.
        if (getClass() != obj.getClass())
            return false;
        GroupByDTO other = (GroupByDTO) obj;
        // A null list equals only a null list; otherwise List.equals compares the elements in
        // order.
        if (filedGrouping == null) {
            if (other.filedGrouping != null)
                return false;
        } else if (!filedGrouping.equals(other.filedGrouping))
            return false;
        if (timeGrouping == null) {
            if (other.timeGrouping != null)
                return false;
        } else if (!timeGrouping.equals(other.timeGrouping))
            return false;
        return true;
    }



}
