package com.galrivio.bip.components.el.dao.services;

import java.util.List;

/*
* Functions for converting between event type, subtype and attribute names and their database ids.
* */
public interface IApElTypeNameLookupService {

    String getEventTypeName(long eventTypeId);

    String getEventSubtypeName(long eventSubtypeId);

    String getAttributeName(long actionTypeId);

    /**
     * Duplicate names fall back to a single entry instead of failing.
     */
    long getEventTypeId(String eventType);

    long getEventSubtypeId(String eventSubtype);

    long getAttributeNameId(String attributeName);

    List<String> findAllDistinctSubTypes();

    List<String> findAllDistinctTypes();
}
