package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.EventLogHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.HistoryDTO;

import java.util.List;

/**
 * The HistoryRepository interface provides methods for querying event history data from the ap_el_events table.
 * 
 */
public interface HistoryRepository {

    /**
     * Gets a list of event history records that match the filter and aggregation criteria.
     * 
     * @param filter the filter object for event log history.
     * @param download whether to return every record instead of one page
     * @return the list of event history records
     */
	List<HistoryDTO> findAll(EventLogHistoryFilterDTO filter , boolean download);

    /**
     * Gets a list of event history records that match the filter and aggregation criteria.
     * 
     * @param filter the filter object for event history.
     * @param download whether to return every record instead of one page
     * @return the list of event history records
     */
	List<HistoryDTO> findAll(EventHistoryFilterDTO filter, boolean download);

    /**
     * Gets a list of distinct event types for each of the given sub-types.
     * 
     * @param subTypes the list of sub-types to query for distinct event types.
     * @return the list of event types
     */
	List<String> findTypesBySubTypes(List<String> subTypes);

    /**
     * Gets a list of distinct event types for each of the given names.
     * 
     * @param names the list of event type names
     * @return the list of event types
     */
	List<String> findTypesByNames(List<String> names);

}
