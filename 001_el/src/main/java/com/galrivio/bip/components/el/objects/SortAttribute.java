/*
 * Maps each sortable attribute to a name and resolves names back to constants case-insensitively.
 */
package com.galrivio.bip.components.el.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Types of sorted attributes.
 */
public enum SortAttribute {
    type("type"),
    subtype("subtype"),
    attributeName("attributeName"),
    /**
     * Constant names can differ from their lookup names: getByName("value") finds nothing, while
     * "attributeValue" gives value.
     */
    value("attributeValue"),
    date("eventTime"),
    count("count"),
    max("max"),
    min("min"),
    sum("sum"),
    avg("avg");

    private final String name;
    private static final Map<String, SortAttribute> BY_NAME = new HashMap<>();

    static {
        for (SortAttribute sa : SortAttribute.values()) {
            // keys are lower case so that lookup is case-insensitive
            BY_NAME.put(sa.name.toLowerCase(), sa);
        }
    }

    SortAttribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for an unknown name; for example "EventTime" lowercases to "eventtime" and
     * yields date.
     */
    public static SortAttribute getByName(String name) {
        return BY_NAME.get(name.toLowerCase());
    }
}
