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

    List<String> getTags(String value, String nameSchemaColumn, String measurement);

    /**
     * Returns a long computed from the given size and value.
     */
    long updateDataRetentionSize(long delOldDataEventLogging, String value);

    long getDataRetentionDays(String s);

    /**
     * Returns whether the bucket for the given subtype was created.
     */
    boolean createBucket(String eventSubtype);

    void createTask(Map<String, Map<String, List<String>>> map);

    void updateTask(Map<String, Map<String, List<String>>> updateTasksEventLogging);

    void deleteTask(String key);

    /**
     * Result maps each requested deletion to an outcome string.
     */
    Map<String, String> deleteHistoricalEvents(List<EventHistoryDeleteDTO> datesToDeleteList);
}
