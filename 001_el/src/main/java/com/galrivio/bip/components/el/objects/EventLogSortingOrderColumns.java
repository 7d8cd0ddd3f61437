/*
 * Columns by which an event log listing can be sorted.
 */
package com.galrivio.bip.components.el.objects;

public enum EventLogSortingOrderColumns {
    SYSTEM_NAME,
    COMPONENT_NAME,
    UNIQUE_ID,
    STATUS,
    DATE
}
