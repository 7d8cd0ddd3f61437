package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.objects.ApELValue;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;

/*This service takes in a list of filters and translates those to a query string that can be used in native querying*/
public interface IApELQueryBuilderService {

    /**
     * Each include flag pairs with the list before it. Page and noOfRows select a window of rows
     * unless disableLimits is set.
     */
    String buildQueryFromPartialStrings(List<String> types, String includeTypes, List<String> subtypes,
                                        String includeSubTypes, List<String> attributes, String includeAttributes,
                                        String start, String end, String user, List<String> referenceIDs,
                                        String includeReferenceIDs, String includeReferenceTypes, Sort.Direction direction,
                                        Long page, Long noOfRows, boolean disableLimits);
    /**
     * The maps below hold one field value per event, keyed by the event's Long id.
     */
    Map<Long, String> getEventTypeMap();

    Map<Long, String> getEventSubtypeMap();

    Map<Long, String> getActionTypeMap();

    Map<Long, ApELValue> getOldValueMap();

    Map<Long, ApELValue> getCurrentValueMap();


    Map<Long, String> getReferenceIdMap();

    Map<Long, String> getReferenceTypeMap();

    Map<Long, String> getLogLevelMap();
}
