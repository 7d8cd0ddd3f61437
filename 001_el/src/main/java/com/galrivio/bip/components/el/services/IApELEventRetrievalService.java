/*
 * Declares the read side of the event log: a total count, a filtered page of entities, and lists
 * of ApELEvent selected by one field, by partial text, by time window or by a recent-count limit.
 * It also covers single latest values, distinct lookup lists for building filters, history rows
 * with export to a stream, and aggregation and column metadata. The history and export methods
 * each come in two overloads, and the ones taking EventLogHistoryFilterDTO are deprecated in
 * favour of the ones taking EventHistoryFilterDTO.
 */
package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;
import com.galrivio.bip.components.el.objects.AggregateListDTO;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.objects.EvenLogFilterDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.EventLogHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupByDTO;
import com.galrivio.bip.components.el.objects.HistoryDTO;

import java.io.OutputStream;
import java.sql.Blob;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public interface IApELEventRetrievalService {

    long getEventCount();

    /**
     * Returns a Spring Data Page of raw entities rather than mapped ApELEvent objects, so callers
     * also get paging metadata such as the total element count.
     */
    Page<ApELEventsEntity> getEvents(EvenLogFilterDTO filter);

    List<ApELEvent> getEventsByPartialActionType(String actionTypePartial);

    List<ApELEvent> getEventsByPartialReferenceId(String referenceIdPartial);

    /**
     * The window is given as two LocalDateTime bounds with no zone attached.
     */
    List<ApELEvent> getEventsByTime(LocalDateTime start, LocalDateTime end);

    List<ApELEvent> getEventsByEventType(String eventType);

    List<ApELEvent> getEventsByEventSubtype(String eventSubtype);

    List<ApELEvent> getEventsByActionType(String actionType);

    /**
     * Matches on a Blob value rather than a string, which makes this and the next method the only
     * lookups keyed by binary content.
     */
    List<ApELEvent> getEventsByOldValue(Blob oldvalue);

    List<ApELEvent> getEventsByCurrentValue(Blob currentValue);

    List<ApELEvent> getEventsByUser(String useruuid);

    List<ApELEvent> getEventsByReferenceId(String referenceId);

    List<ApELEvent> getEventsByReferenceType(String referenceType);

    List<ApELEvent> getEventsByLogLevel(String logLevel);

    /**
     * The int limit caps how many events come back for the given uid.
     */
    List<ApELEvent> getMostRecentEventsByReferenceIdandLimit(String uid, int limit);

    List<ApELEvent> getMostRecentEventsByTypeAndLimit(String type, int limit);

    /*Get the events for a type of event*/
    List<ApELEvent> getEventsByTypeAndBetween(String type, LocalDateTime start, LocalDateTime end);

    /*Get the events for a subtype of event*/
    List<ApELEvent> getEventsByTypeAndSubtypeAndBetween(String type,String subtype, LocalDateTime start, LocalDateTime end);

    /*Get the events for a subtype of event for a particular attribute*/
    List<ApELEvent> getEventsByTypeAndSubtypeAndAttributeNameAndBetween(String type,String subtype, String attribute, LocalDateTime start, LocalDateTime end);

    /*Get the events with optional aggregation*/
    List<ApELEvent> getEventsWithOptionalAggregation(String type, String subtype, String attribute,LocalDateTime start, LocalDateTime end, String groupBy, String aggregationFunction);

    /**
     * Returns one event rather than a list, keyed by type, subtype and attribute together.
     */
    ApELEvent getLastEventValue(String type, String subtype, String attribute);

    ApELEvent getLastEventValueFromToday(String type, String subtype, String attribute);

    /**
     * Overload that leaves out subtype and narrows only by type and attribute.
     */
    ApELEvent getLastEventValueFromToday(String type, String attribute);

    List<String> findDistinctTypes();

    List<String> findDistinctSubtypes();

    List<String> findDistinctSubtypesForType(String type);

    List<String> findDistinctAttributesForType(String type);

    /**
     * Deprecated form taking the older filter type; the download flag is passed in alongside the
     * filter.
     */
    @Deprecated
    List<HistoryDTO> getHistoryEvents(EventLogHistoryFilterDTO filter, boolean download);

    /**
     * Replacement for the deprecated overload, taking EventHistoryFilterDTO with the same download
     * flag.
     */
    List<HistoryDTO> getHistoryEvents(EventHistoryFilterDTO filter, boolean download);

    List<AggregateListDTO> getAggregateList();

    GroupByDTO getColumns();

    List<String> getAttributeNames();

    /**
     * Deprecated export that writes into the OutputStream the caller passes in.
     */
    @Deprecated
    void downloadHistorian(OutputStream outputStream, EventLogHistoryFilterDTO filterDTO);

    /**
     * Takes a list of subtypes and returns the matching type names as strings.
     */
    List<String> findTypesBySubTypes(List<String> subTypes);

    List<String> findTypesByNames(List<String> names);

    List<String> findAllDistinctSubTypes();


    List<String> findAllDistinctTypes();

    /**
     * Current export, writing history selected by EventHistoryFilterDTO into the caller's stream.
     */
    void downloadHistorian(OutputStream outputStream, EventHistoryFilterDTO filter);

}
