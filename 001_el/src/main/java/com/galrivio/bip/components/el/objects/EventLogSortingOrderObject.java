/*
 * Pairs a sort column with a Spring Data sort direction, built either from the enum values
 * themselves or from their string forms.
 */
package com.galrivio.bip.components.el.objects;

import org.springframework.data.domain.Sort;

public class EventLogSortingOrderObject {

    private EventLogSortingOrderColumns column;

    private Sort.Direction direction;

    public EventLogSortingOrderObject(EventLogSortingOrderColumns column, Sort.Direction direction) {
        this.column = column;
        this.direction = direction;
    }

    /**
     * The column must match a constant name exactly, such as "STATUS"; an unmatched name leaves
     * column null, and a null one throws.
     */
    public EventLogSortingOrderObject(String column, String direction) {

        for (EventLogSortingOrderColumns columns : EventLogSortingOrderColumns.values()) {

            if (column.equals(columns.name())) {
                this.column = columns;
                break;
            }
        }

        // The comparison with ASC's string form is case-sensitive, so any other value, such as
        // "asc", falls through to DESC.
        if (direction.equals(Sort.Direction.ASC.toString())) {
            this.direction = Sort.Direction.ASC;
        } else {
            this.direction = Sort.Direction.DESC;
        }
    }


    public EventLogSortingOrderColumns getColumn() {
        return column;
    }

    public void setColumn(EventLogSortingOrderColumns column) {
        this.column = column;
    }

    public Sort.Direction getDirection() {
        return direction;
    }

    public void setDirection(Sort.Direction direction) {
        this.direction = direction;
    }
}
