/*
 * Grouping keys, split by isTimeGroup into time-based and non-time keys.
 */
package com.galrivio.bip.components.el.objects;

public enum GroupBy {
    EVENT_TIME, BY_SECOND, BY_MINUTE, BY_HOUR, BY_DAY, BY_MONTH, BY_YEAR, TYPE, SUBTYPE, ATTRIBUTE_NAME, ATTRIBUTE_VALUE;

    /**
     * True for EVENT_TIME and the six BY_ constants; a new time key must be added here.
     */
    public boolean isTimeGroup() {
        return this.equals(GroupBy.BY_SECOND) || this.equals(GroupBy.BY_MINUTE) || this.equals(GroupBy.BY_HOUR)
                || this.equals(GroupBy.BY_DAY) || this.equals(GroupBy.BY_MONTH) || this.equals(GroupBy.BY_YEAR)
                || this.equals(GroupBy.EVENT_TIME);
    }
}
