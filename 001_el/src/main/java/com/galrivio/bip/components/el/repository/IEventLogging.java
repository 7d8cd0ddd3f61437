/*
 * Declares the event-logging operations that callers use without knowing the storage behind them:
 * filtered history lists and pivot tables, bucket listing, creation and retention settings, tag
 * lookup, creating, updating and deleting tasks from a datasource map, and batch deletion of
 * historical events returning a string-to-string map.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.objects.EventHistoryDeleteDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.FilterDTO;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryTableDTO;

import java.util.List;
import java.util.Map;

public interface IEventLogging {
    List<HistoryDTO> getEvents(EventHistoryFilterDTO eventsFilter);

    PivotHistoryTableDTO getPivotEvents(EventHistoryFilterDTO eventsFilter);

    List<String> getBucketList();

    List<FilterDTO> getAllDataFilterDTO(List<String> listBucket);

    List<String> getTags(String measurement, String bucketName, String tag);

    long updateDataRetentionSize(long retentionSize, String bucketName);

    long getDataRetentionDays(String bucketName);

    /**
     * Returns whether the bucket of the given name was created.
     */
    boolean createBucket(String bucketName);

    /**
     * datasourceMap nests two levels of string keys over lists of strings, and updateTask takes
     * the same shape.
     */
    void createTask(Map<String, Map<String, List<String>>> datasourceMap);

    void updateTask(Map<String, Map<String, List<String>>> datasourceMap);

    void deleteTask(String taskName);

    Map<String, String> deleteHistoricalEvents(List<EventHistoryDeleteDTO> deleteRequests);
}
