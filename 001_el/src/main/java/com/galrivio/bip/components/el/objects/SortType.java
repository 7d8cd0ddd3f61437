package com.galrivio.bip.components.el.objects;

/**
 * Type of sort.
 */
public enum SortType {
    /**
     * Constant names are lower case, so name() and valueOf() use lower-case text.
     */
    asc,
    desc
}
