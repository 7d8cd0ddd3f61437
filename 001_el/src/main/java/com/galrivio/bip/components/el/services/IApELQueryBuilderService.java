package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.objects.ApELValue;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;

/*This service takes in a list of filters and translates those to a query string that can be used in native querying*/
public interface IApELQueryBuilderService {

    /**
     * Each info text is matched partially against the column of the list before it (attributeValue
     * against the attribute value). Page and noOfRows select a window of rows sorted by sortBy;
     * with count set, the query counts the matching rows as "total" instead.
     */
    String buildQueryFromPartialStrings(List<String> types, String typeInfo, List<String> subtypes,
                                        String subtypeInfo, List<String> attributes, String attributeValue,
                                        String user, String start, String end, List<String> referenceIDs,
                                        String logLevel, String sortBy, Sort.Direction direction,
                                        Long page, Long noOfRows, boolean count);
    /**
     * The maps below hold the name, or the value, of each lookup-table row, keyed by its Long id.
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
