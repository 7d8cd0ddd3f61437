/*
 * Answers event-log queries and exports event history as a zipped CSV file. Most lookups turn the
 * caller's names (type, subtype, attribute name, reference id, log level) into numeric ids through
 * the lookup services. They then query IApELEventsRepository with those ids and pass the entity
 * rows to ApELDataConversionService to build ApELEvent objects. Filtered, paged and history
 * searches go to EventsRepository, and two methods pick a repository query by building its method
 * name from an aggregation function and a grouping, then call it by reflection. The download path
 * fetches history rows, writes them to a temporary CSV file, zips that file into the caller's
 * stream and deletes it.
 */
package com.galrivio.bip.components.el.services;

import com.opencsv.CSVWriter;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.galrivio.bip.components.el.constants.ApELQueryBuilderConstants;
import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;
import com.galrivio.bip.components.el.dao.services.ApELLogLevelLookupService;
import com.galrivio.bip.components.el.dao.services.ApELReferenceLookupService;
import com.galrivio.bip.components.el.dao.services.ApELTypeNameLookupService;
import com.galrivio.bip.components.el.dao.services.ApELValueLookupService;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.AggregateListDTO;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.objects.EvenLogFilterDTO;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.EventLogHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.GroupByDTO;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.repository.EventsRepository;
import com.galrivio.bip.components.el.repository.IApELAttributeNameRepository;
import com.galrivio.bip.components.el.repository.IApELEventValuesRepository;
import com.galrivio.bip.components.el.repository.IApELEventsRepository;
import com.galrivio.bip.components.el.repository.SearchSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Blob;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Every field is an injected collaborator or the logger, and no method writes to a field, so each
 * result depends only on the arguments and the repository data.
 */
@Service
public class ApELEventRetrievalService implements IApELEventRetrievalService {
	private static final Logger log = LoggerFactory.getLogger(IApELEventRetrievalService.class);
	/**
	 * Source of entity rows for the id-based, time-range and latest-event queries, and of the
	 * distinct id lists that are mapped back to names.
	 */
	@Autowired
	private IApELEventsRepository elApEventsRepository;
	@Autowired
	private IApELEventValuesRepository elApEventValuesRepository;
	/**
	 * Used for the partial attribute-name search; elAttributeNameRepository below has the same
	 * type and serves getAttributeNames.
	 */
	@Autowired
	private IApELAttributeNameRepository actionTypeRepository;
	@Autowired
	private ApELLogLevelLookupService logLevelLookupUtility;
	@Autowired
	private ApELValueLookupService lookupUtility;
	@Autowired
	private ApELReferenceLookupService referenceLookupUtility;
	/**
	 * Maps type, subtype and attribute names to ids and back; most queries resolve their names
	 * here before touching a repository.
	 */
	@Autowired
	private ApELTypeNameLookupService typeNameLookupUtility;
	@Autowired
	private ApELDataConversionService apELDataConversionService;
	
	/**
	 * Takes the filter DTOs directly, for paged specification searches, history queries and type
	 * lookups by subtype or name.
	 */
	@Autowired
	private EventsRepository eventsRepo;
	
	/**
	 * Used only to create a SearchSpecification for each getEvents call, with the filter passed as
	 * a constructor argument.
	 */
	@Autowired
	private ApplicationContext context;
	
	@Autowired
	private IApELAttributeNameRepository elAttributeNameRepository;

	@Override
	public Page<ApELEventsEntity> getEvents(EvenLogFilterDTO searchFilter) {
		// Spring applies explicit getBean arguments only when it creates a new instance, not when
		// it returns an existing singleton, so each search gets a specification built from its own
		// filter only if the bean is created per request.
		SearchSpecification searchSpecification=context.getBean(SearchSpecification.class,searchFilter);
		// A null page number or size falls back to the builder constants; PageRequest.of throws
		// IllegalArgumentException for a negative page or a size below one.
		int pageNumber=searchFilter.getPageNo()==null? ApELQueryBuilderConstants.QUERY_BUILDER_ZERO:searchFilter.getPageNo();
		int pageSize = searchFilter.getPageSize()==null? ApELQueryBuilderConstants.QUERY_BUILDER_DEFAULT_PAGE_SIZE:searchFilter.getPageSize();
		return eventsRepo.findAll(searchSpecification, PageRequest.of(pageNumber, pageSize));
	}

	@Override
	public List<HistoryDTO> getHistoryEvents(EventLogHistoryFilterDTO searchFilter ,boolean download) {
	    // The download flag goes to the repository unchanged; downloadHistorian passes true.
	    return eventsRepo.findAll(searchFilter,download);
	}
	
	@Override
	public List<HistoryDTO> getHistoryEvents(EventHistoryFilterDTO searchFilter ,boolean download) {
	    return eventsRepo.findAll(searchFilter,download);
	}
	
	@Override
	public List<ApELEvent> getMostRecentEventsByReferenceIdandLimit(String referenceId, int limit) {
		// The external reference name becomes a numeric id first, and the limit is applied by the
		// repository query.
		long refId = referenceLookupUtility.getReferenceIdByName(referenceId);
		return apELDataConversionService.convertApELEventList(elApEventsRepository.findByReferenceIdLimited(refId, limit));
	}

	@Override
	public List<ApELEvent> getEventsByTypeAndBetween(String type, LocalDateTime startTime, LocalDateTime endTime) {
		long eventTypeId = typeNameLookupUtility.getEventTypeId(type);
		return apELDataConversionService.convertApELEventList(
				elApEventsRepository.findByTypeAndBetween(eventTypeId, startTime, endTime));
	}

	@Override
	public List<ApELEvent> getEventsByTypeAndSubtypeAndBetween(String type, String subtype, LocalDateTime startTime,
			LocalDateTime endTime) {
		// Each name is resolved on its own before the query runs, so the query sees only ids.
		long eventTypeId = typeNameLookupUtility.getEventTypeId(type);
		long eventSubtypeId = typeNameLookupUtility.getEventSubtypeId(subtype);
		return apELDataConversionService.convertApELEventList(
				elApEventsRepository.findByTypeAndSubtypeAndBetween(eventTypeId, eventSubtypeId, startTime, endTime));
	}

	@Override
	public List<ApELEvent> getEventsByTypeAndSubtypeAndAttributeNameAndBetween(String type, String subtype,
			String attributeName, LocalDateTime startTime, LocalDateTime endTime) {
		long eventTypeId = typeNameLookupUtility.getEventTypeId(type);
		long eventSubtypeId = typeNameLookupUtility.getEventSubtypeId(subtype);
		long attributeNameId = typeNameLookupUtility.getAttributeNameId(attributeName);
		return apELDataConversionService.convertApELEventList(
				elApEventsRepository.findByTypeAndSubtypeAndAttributeBetween(eventTypeId, eventSubtypeId, attributeNameId, startTime, endTime));
	}

	@Override
	public List<ApELEvent> getMostRecentEventsByTypeAndLimit(String type, int limit) {
		// The limit is passed through, and only the type id narrows the query.
		long eventTypeId = typeNameLookupUtility.getEventTypeId(type);
		return apELDataConversionService
				.convertApELEventList(elApEventsRepository.findByTypeLimited(eventTypeId, limit));
	}
	
	/**
	 * Total row count of the events repository, with no filter.
	 */
	@Override
	public long getEventCount() {
		return elApEventsRepository.count();
	}
	
	@Override
	public List<ApELEvent> getEventsByPartialReferenceId(String referenceId) {
		List<ApELEvent> returnList = new ArrayList<>();
		// A partial match on reference names can give many reference entities; their ids are
		// collected so a single IN query fetches the events for all of them.
		List<ApELReferenceIdEntity> entities = referenceLookupUtility.getAllReferenceIdByPartialName(referenceId);
		List<Long> referenceIds = new ArrayList<>();
		for(ApELReferenceIdEntity entity : entities) {
			referenceIds.add(entity.getId());
		}
		List<ApELEventsEntity> rawEvents = elApEventsRepository.findByReferenceIdIn(referenceIds);
		// An empty result skips conversion and returns the empty list made at the start, so the
		// caller gets an empty list rather than null; the methods below follow the same pattern.
		if(!rawEvents.isEmpty() && rawEvents != null) {
			returnList = apELDataConversionService.convertApELEventList(rawEvents);
		}
		return returnList;
	}
	
	@Override
	public List<ApELEvent> getEventsByPartialActionType(String actionType) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELAttributeNameEntity> entities = actionTypeRepository.findByPartialAttributeName(actionType);
		List<Long> actionTypeIds = new ArrayList<>();
		for(ApELAttributeNameEntity entity : entities) {
			actionTypeIds.add(entity.getId());
		}
		// Unlike the reference variant, an empty id list skips the events query altogether and the
		// empty list is returned.
		if(!actionTypeIds.isEmpty() && actionTypeIds != null) {
			returnList = apELDataConversionService.convertApELEventList(elApEventsRepository.findByAttributeNameIn(actionTypeIds));
		}
		return returnList;
	}


	@Override
	public List<ApELEvent> getEventsByTime(LocalDateTime startTime, LocalDateTime endTime) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELEventsEntity> events = elApEventsRepository.findByEventTimeBetween(startTime, endTime);
		if(!events.isEmpty() && events != null) {
			returnList = apELDataConversionService.convertApELEventList(events);
		}
		return returnList;
	}
	
	@Override
	public List<ApELEvent> getEventsByEventType(String eventType) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELEventsEntity> events = elApEventsRepository.findByType(typeNameLookupUtility.getEventTypeId(eventType));
		if(!events.isEmpty() && events != null) {
			returnList = apELDataConversionService.convertApELEventList(events);
		}
		return returnList;
	}
	
	@Override
	public List<ApELEvent> getEventsByEventSubtype(String eventSubtype) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELEventsEntity> events = elApEventsRepository.findBySubtype(typeNameLookupUtility.getEventSubtypeId(eventSubtype));
		if(!events.isEmpty() && events != null) {
			returnList = apELDataConversionService.convertApELEventList(events);
		}
		return returnList;
	}
	
	@Override
	public List<ApELEvent> getEventsByActionType(String attributeName) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELEventsEntity> events = elApEventsRepository.findByAttributeName(typeNameLookupUtility.getAttributeNameId(attributeName));
		if(!events.isEmpty() && events != null) {
			returnList = apELDataConversionService.convertApELEventList(events);
		}
		return returnList;
	}
	
	@Override
	public List<ApELEvent> getEventsByOldValue(Blob value) {
		List<ApELEvent> returnList = new ArrayList<>();
		// Several stored value rows can hold the same blob content, and the events of each of
		// their ids are gathered.
		List<Long> valueIds = lookupUtility.getOldValueIdsWithSameValue(value);
		List<ApELEventsEntity> eventsEntities = new ArrayList<>();
		// One query per value id; the rows are appended in the order of valueIds and the whole
		// list is converted once at the end.
		for(long valueId: valueIds) {
			eventsEntities.addAll(elApEventsRepository.findByOldValue(valueId));
		}
		if(!eventsEntities.isEmpty() && eventsEntities != null) {
			returnList = apELDataConversionService.convertApELEventList(eventsEntities);
		}
		return returnList;

	}
	
	@Override
	public List<ApELEvent> getEventsByCurrentValue(Blob value) {
		List<ApELEvent> returnList = new ArrayList<>();
		// Same flow as getEventsByOldValue, matched against the current value instead of the old
		// value.
		List<Long> valueIds = lookupUtility.getCurrentValueIdsWithSameValue(value);
		List<ApELEventsEntity> eventsEntities = new ArrayList<>();
		for(long valueId: valueIds) {
			eventsEntities.addAll(elApEventsRepository.findByCurrentValue(valueId));
		}
		if(!eventsEntities.isEmpty() && eventsEntities != null) {
			returnList = apELDataConversionService.convertApELEventList(eventsEntities);
		}
		return returnList;

	}

	@Override
	public List<ApELEvent> getEventsByUser(String user) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELEventsEntity> events = elApEventsRepository.findByUser(user);
		if(!events.isEmpty() && events != null) {
			returnList = apELDataConversionService.convertApELEventList(events);
		}
		return returnList;

	}
	

	@Override
	public List<ApELEvent> getEventsByReferenceId(String referenceId) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELEventsEntity> events = elApEventsRepository.findByReferenceId(referenceLookupUtility.getReferenceIdByName(referenceId));
		if(!events.isEmpty() && events != null) {
			returnList = apELDataConversionService.convertApELEventList(events);
		}
		return returnList;

	}
	
	@Override
	public List<ApELEvent> getEventsByReferenceType(String referenceType) {
		List<ApELEvent> returnList = new ArrayList<>();
		List<ApELReferenceIdEntity> referenceIdList = new ArrayList<>();
		List<ApELEventsEntity> eventsEntities = new ArrayList<>();
		// All reference ids of the given reference type are collected; a type with ids 4 and 9
		// yields searchList [4, 9] and one IN query.
		referenceIdList = referenceLookupUtility.getAllReferenceIdOfType(referenceType);
		List<Long> searchList = new ArrayList<>();
		for(ApELReferenceIdEntity referenceIdEntity: referenceIdList) {
			searchList.add(referenceIdEntity.getId());
		}
		eventsEntities = elApEventsRepository.findByReferenceIdIn(searchList);
		if(!eventsEntities.isEmpty() && eventsEntities != null) {
			returnList = apELDataConversionService.convertApELEventList(eventsEntities);
		}
		return returnList;
	}
	
	@Override
	public List<ApELEvent> getEventsByLogLevel(String logLevel) {
		List<ApELEvent> returnList = new ArrayList<>();
		// The level name is mapped to its id by the log level lookup service before the query.
		List<ApELEventsEntity> events = elApEventsRepository.findByLogLevel(logLevelLookupUtility.getLogLevelId(logLevel));
		if(!events.isEmpty() && events != null) {
			returnList = apELDataConversionService.convertApELEventList(events);
		}
		return returnList;

	}
	
	/**
	 * Resolves a repository method by name at runtime and calls it reflectively.
	 * WordUtils.capitalizeFully lowercases all but the first letter. So aggregationFunction "max"
	 * with groupBy "hour" selects
	 * findMaxValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour. An empty
	 * aggregationFunction leaves out both the function and the grouping. The target method must
	 * take three Long ids, two LocalDateTime bounds and the three names as Strings, in that order.
	 */
	@SuppressWarnings({ "unchecked" })
	public List<Object[]> getValuesWithOptionalAggregation(String type, String subtype, String attributeName, LocalDateTime startDate,
			LocalDateTime endDate, String groupBy, String aggregationFunction) {
		// Stays null when the lookup or the call fails, since the exception is only logged.
		List<Object[]> resultList = null;
		// the repository method is looked up by a name built from the aggregation function and the grouping
		String methodName = "find" + (StringUtils.isEmpty(aggregationFunction) ? "" : WordUtils.capitalizeFully(aggregationFunction)) + "ValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetween"
				+ (StringUtils.isEmpty(aggregationFunction) ? "" : "AndGroupBy" + WordUtils.capitalizeFully(groupBy));
		try {
			// getMethod searches the public methods of the runtime repository object, including
			// those from its interfaces, and the parameter types must match exactly, so boxed Long
			// rather than long.
			Method repoMethod = elApEventValuesRepository.getClass().getMethod(methodName,
					Long.class, Long.class, Long.class, LocalDateTime.class, LocalDateTime.class, String.class, String.class, String.class);
			// The three ids are resolved here and boxed for invoke, then the original names follow
			// as the last three arguments; the result is cast unchecked to a list of rows.
			resultList = (List<Object[]>) repoMethod.invoke(elApEventValuesRepository, typeNameLookupUtility.getEventTypeId(type), typeNameLookupUtility.getEventSubtypeId(subtype), typeNameLookupUtility.getAttributeNameId(attributeName), startDate, endDate, type, subtype, attributeName);
		}  catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | SecurityException e) {
			// The catch includes InvocationTargetException, so a failure inside the query itself
			// is also logged and ends in a null result.
			log.error("Exception while invoking repository method - " + methodName, e);
		}
		return resultList;
	}

	/**
	 * Same reflective lookup as getValuesWithOptionalAggregation, on the events repository. The
	 * result is converted to ApELEvent. It returns null when the lookup or the call fails.
	 */
	@Override
	public List<ApELEvent> getEventsWithOptionalAggregation(String type, String subtype, String attributeName, LocalDateTime startDate,
			LocalDateTime endDate, String groupBy, String aggregationFunction) {
		List<ApELEvent> resultList = null;
		// No aggregation reads the plain rows (findEventsBy…); the hourly last value is findLastValueBy…
		String methodName = "find" + (StringUtils.isEmpty(aggregationFunction) ? "Events" : WordUtils.capitalizeFully(aggregationFunction)
				+ ("last".equalsIgnoreCase(aggregationFunction) && "hour".equalsIgnoreCase(groupBy) ? "Value" : ""))
				+ "ByTypeAndSubtypeAndAttributeNameAndEventTimeBetween"
				+ (StringUtils.isEmpty(aggregationFunction) ? "" : "AndGroupBy" + WordUtils.capitalizeFully(groupBy));
		// For aggregationFunction "max" and groupBy "day" the name is
		// findMaxByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay; "last" with
		// "hour" adds Value, giving findLastValueBy…AndGroupByHour, while "last" with any other
		// grouping gives findLastBy….
		try {
			// Only five parameters here: the three ids and the two time bounds, with no names.
			Method repoMethod = elApEventsRepository.getClass().getMethod(methodName,
					Long.class, Long.class, Long.class, LocalDateTime.class, LocalDateTime.class);
			// The reflective result is cast to entity rows and converted the same way as the plain
			// queries.
			resultList = apELDataConversionService
					.convertApELEventList((List<ApELEventsEntity>) repoMethod.invoke(elApEventsRepository, typeNameLookupUtility.getEventTypeId(type), typeNameLookupUtility.getEventSubtypeId(subtype), typeNameLookupUtility.getAttributeNameId(attributeName), startDate,
					endDate));
		}  catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | SecurityException e) {
			log.error("Exception while invoking repository method - " + methodName, e);
		}
		return resultList;
	}
	
	@Override
	public ApELEvent getLastEventValue(String type, String subtype, String attributeName) {
		// Names are resolved to ids and boxed with Long.valueOf for the repository's Long
		// parameters; the single entity found is converted by getApELEventInstance.
		return apELDataConversionService.getApELEventInstance(
				elApEventsRepository.findLastEventByTypeAndSubtypeAndAttributeName(
						Long.valueOf(typeNameLookupUtility.getEventTypeId(type)), Long.valueOf(typeNameLookupUtility.getEventSubtypeId(subtype)),
						Long.valueOf(typeNameLookupUtility.getAttributeNameId(attributeName))));
	}
	
	@Override
	public ApELEvent getLastEventValueFromToday(String type, String subtype, String attributeName) {
		return apELDataConversionService.getApELEventInstance(elApEventsRepository.findLastEventFromTodayByTypeAndSubtypeAndAttributeName(Long.valueOf(typeNameLookupUtility.getEventTypeId(type)), Long.valueOf(typeNameLookupUtility.getEventSubtypeId(subtype)), Long.valueOf(typeNameLookupUtility.getAttributeNameId(attributeName))));
	}
	
	@Override
	public ApELEvent getLastEventValueFromToday(String type, String attributeName) {
		// Variant without a subtype: only the type and attribute ids constrain the query.
		return apELDataConversionService.getApELEventInstance(elApEventsRepository.findLastEventFromTodayByTypeAndAttributeName(Long.valueOf(typeNameLookupUtility.getEventTypeId(type)), Long.valueOf(typeNameLookupUtility.getAttributeNameId(attributeName))));
	
	}

	@Override
	public List<String> findDistinctTypes() {
		List<String> uniqueTypes = new ArrayList<>();
		// Distinct type ids in the events table are turned back into names with one lookup per id,
		// keeping the repository's order.
		List<Long> types = elApEventsRepository.findDistinctTypes();
		for(Long type: types) {
			uniqueTypes.add(typeNameLookupUtility.getEventTypeName(type));
		}
		return uniqueTypes;
	}

	@Override
	public List<String> findDistinctSubtypes() {
		List<String> uniqueSubtypes = new ArrayList<>();
		List<Long> subtypes = elApEventsRepository.findDistinctSubtypes();
		for(Long subtype: subtypes) {
			// events published without a subtype give a null id, which has no name
			if(!ObjectUtils.isEmpty(subtype)) {
				uniqueSubtypes.add(typeNameLookupUtility.getEventSubtypeName(subtype));
			}
		}
		return uniqueSubtypes;
	}

	@Override
	public List<String> findDistinctSubtypesForType(String type) {
		List<String> uniqueSubtypes = new ArrayList<>();
		List<Long> subtypes = elApEventsRepository.findDistinctSubtypesForType(typeNameLookupUtility.getEventTypeId(type));
		for(Long subtype: subtypes) {
			if(!ObjectUtils.isEmpty(subtype)) {
				uniqueSubtypes.add(typeNameLookupUtility.getEventSubtypeName(subtype));
			}
		}
		return uniqueSubtypes;
	}

	@Override
	public List<String> findDistinctAttributesForType(String type) {
		List<String> uniqueAttriutes = new ArrayList<>();
		List<Long> attributes = elApEventsRepository.findDistinctAttributesForType(typeNameLookupUtility.getEventTypeId(type));
		for(Long attribute: attributes) {
			// Null attribute ids are skipped the same way as null subtypes.
			if(!ObjectUtils.isEmpty(attribute)) {
				uniqueAttriutes.add(typeNameLookupUtility.getAttributeName(attribute));
			}
		}
		return uniqueAttriutes;
	}

	@Override
	public List<AggregateListDTO> getAggregateList() {
		// Every AggregateFunction except mean is offered; its constant name fills both the first
		// and second DTO arguments and the third comes from getGroupNameForFunction, so max gives
		// (max, max, Aggregation function).
		return Stream.of(AggregateFunction.values()).filter(k->!k.equals(AggregateFunction.mean)).map(p->new AggregateListDTO(p.name(), p.name(),getGroupNameForFunction(p))).collect(Collectors.toList());
	}
	
	/**
	 * Sorts the functions into two display groups; any constant not listed falls to the default
	 * empty name.
	 */
	private String getGroupNameForFunction(AggregateFunction function) {
		switch (function) {
		case count:
		case sum:
		case min:
		case max:
		case avg:
		case median:
		case mode:
		case integral:
		case spread:
		case stddev:
			return "Aggregation function";
		case first:
		case last:
		case top:
		case bottom:
		case distinct:
		case percentile:
			return "Data filtering function";
		default:
			return "";
		}
	}

	@Override
	public GroupByDTO getColumns() {
		GroupByDTO dto = new GroupByDTO();
		// Constants whose name starts with BY_ or EVENT_ count as time grouping; the next filter
		// uses the negated test, so each constant lands in exactly one of the two lists.
		dto.setTimeGrouping(
				Stream.of(GroupBy.values()).filter(g -> g.name().startsWith("BY_") || g.name().startsWith("EVENT_"))
						.map(Enum::name).collect(Collectors.toList()));
		dto.setFiledGrouping(
				Stream.of(GroupBy.values()).filter(g -> !(g.name().startsWith("BY_") || g.name().startsWith("EVENT_")))
						.map(Enum::name).collect(Collectors.toList()));
		return dto;
	}

	@Override
	public List<String> getAttributeNames() {
		// Returns every stored attribute name in findAll order, with no deduplication or
		// filtering.
		return elAttributeNameRepository.findAll().stream().map(ApELAttributeNameEntity::getName).collect(Collectors.toList());
	}

	@Override
    public void downloadHistorian(OutputStream outputStream,EventLogHistoryFilterDTO searchFilter) {
        List<HistoryDTO> events = getHistoryEvents(searchFilter,true);
        // Only the events of the first HistoryDTO are exported. An empty result list exports the
        // header only.
        writeHistorianDataToCsvWithListObjects(outputStream, events.isEmpty() ? new ArrayList<>() : events.get(0).getEvents(), searchFilter.getFunctions());
    }
	
	@Override
	public void downloadHistorian(OutputStream outputStream,EventHistoryFilterDTO searchFilter) {
	    List<HistoryDTO> events = getHistoryEvents(searchFilter,true);
	    // Same export as the other overload, for the other filter type.
	    writeHistorianDataToCsvWithListObjects(outputStream, events.isEmpty() ? new ArrayList<>() : events.get(0).getEvents(), searchFilter.getFunctions());
	}

	
	/**
	 * Writes the events as CSV to a temporary "historian.csv" in a folder of its own for each call,
	 * zips that file into outputStream, then deletes both. The header list and the column mapping
	 * list are built in step and must keep the same length and order. ColumnPositionMappingStrategy
	 * maps bean properties to columns by position only.
	 */
	private  void writeHistorianDataToCsvWithListObjects(OutputStream outputStream, List<EventDTO> eventLogData, List<AggregateFunction> aggregateFunctions){
        // Declared outside the try so the CSV step, the zip step and the finally block can all
        // reach them; file stays null when the temporary folder cannot be made, which the finally
        // block checks.
        PrintWriter writer = null;
        File file = null;
        try {
            // createTempDirectory gives each call its own folder, so the fixed file name cannot
            // clash between downloads running at the same time.
            file = new File(Files.createTempDirectory("historian").toFile(), "historian.csv");
            writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e1) {
            log.error("writeHistorianDataToCsvWithListObjects ", e1);
        }
        // Header texts and bean property names are added pairwise: Data Source Name shows type,
        // Field Name shows attributeName, Tag shows subtype and Value shows value.
        ArrayList<String> csvHeader = new ArrayList<>();
        csvHeader.add("Data Source Name");
        csvHeader.add("Field Name");
        csvHeader.add("Tag");
        csvHeader.add("Value");
        
        ArrayList<String> columnMap = new ArrayList<>();
        columnMap.add("type");
        columnMap.add("attributeName");
        columnMap.add("subtype");
        columnMap.add("value");
        // Each function other than last adds a column named after it to both lists; with no last
        // in the list, the first such function also drops Value and later removals find nothing.
        // So [max, min] gives Data Source Name, Field Name, Tag, max, min, Date/Timestamp, [max,
        // last] keeps Value before max, and null, empty or [last] alone keep the four base
        // columns.
        if(aggregateFunctions != null) {
            for(AggregateFunction aggFunction:aggregateFunctions) {
                // Null entries are skipped, and last, compared by ordinal, never gets a column of
                // its own; it only decides whether Value is kept.
                if(aggFunction != null && (aggFunction.ordinal() != AggregateFunction.last.ordinal())) { 
                    csvHeader.add(aggFunction.name());
                    columnMap.add(aggFunction.name());
                    if(!aggregateFunctions.contains(AggregateFunction.last)) {
                        csvHeader.remove("Value");
                        columnMap.remove("value");
                    }
                }
            }
        } 
        
        // The timestamp column always comes last, after any function columns.
        csvHeader.add("Date/Timestamp");
        columnMap.add("date");
        // Arrays.copyOf with String[].class turns the Object[] from toArray into the String arrays
        // the CSV API takes.
        String[] csvHeaderArray = Arrays.copyOf(csvHeader.toArray(), csvHeader.size(), String[].class);
        String[] columnMapArray = Arrays.copyOf(columnMap.toArray(), columnMap.size(), String[].class);
        StatefulBeanToCsv<EventDTO> beanToCsv = null;
        // NO_QUOTE_CHARACTER writes every field without surrounding quotes, both in this header
        // row and in the bean rows below.
        try (@SuppressWarnings("deprecation")
        CSVWriter csvWriter = new CSVWriter(writer,  CSVWriter.DEFAULT_SEPARATOR,
                CSVWriter.NO_QUOTE_CHARACTER,CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END)) {
            // The header is written once, before any bean rows.
            csvWriter.writeNext(csvHeaderArray);
            ColumnPositionMappingStrategy<EventDTO> mappingStrategy = new ColumnPositionMappingStrategy<>();
            mappingStrategy.setType(EventDTO.class);
            mappingStrategy.setColumnMapping(columnMapArray);
            // The bean writer wraps the same PrintWriter rather than csvWriter, with quoting off,
            // so the header and the rows share one file stream.
            beanToCsv = new StatefulBeanToCsvBuilder<EventDTO>(
                    writer).withMappingStrategy(mappingStrategy)
                                    .withQuotechar(CSVWriter.NO_QUOTE_CHARACTER)
                                    .withApplyQuotesToAll(false)
                                    .build();
            // With an empty list, only the header line ends up in the file.
            beanToCsv.write(eventLogData);  
            if (writer != null) {
                // Closing flushes the PrintWriter so the file holds every row before filesToZip
                // reads it; zipping first could miss buffered output.
                writer.close();
            }
            filesToZip(outputStream,file);
        } catch (Exception e) {
            log.error("Exception while writing the csv file - ", e);
            // Any failure while writing or zipping reaches the caller as IllegalStateException,
            // with the cause kept.
            throw new IllegalStateException("Exception while writing the csv file", e);
        } finally {
            if (file != null) {
                // The file goes first because File.delete removes only an empty directory; both
                // deletes ignore their boolean results.
                file.delete();
                file.getParentFile().delete();
            }
        }

    }
	
    /**
     * Each given file becomes one zip entry named by its bare file name, without folders, and is
     * copied in 1024-byte chunks.
     */
    public static void filesToZip(OutputStream outputStream,File... files) throws IOException {
        byte[] buf = new byte[1024];
        ZipOutputStream out = new ZipOutputStream(outputStream);
        for (int i = 0; i < files.length; i++) {
            try (FileInputStream in = new FileInputStream(files[i])) {
                out.putNextEntry(new ZipEntry(files[i].getName()));
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
            }catch (Exception e) {
                // A failure on one file is logged and the loop moves on, so the archive can lack
                // that entry.
                log.error("Exception while creating the zip file - ", e);
            }
        }
        // Closing the ZipOutputStream writes the archive's central directory and also closes the
        // caller's outputStream.
        out.close();
    }

	@Override
	public List<String> findTypesBySubTypes(List<String> subTypes) {
		// Delegates directly; the subtype names are passed to the repository unchanged.
		return eventsRepo.findTypesBySubTypes(subTypes);
	}

	@Override
	public List<String> findTypesByNames(List<String> names) {
		return eventsRepo.findTypesByNames(names);
	}

	@Override
	public List<String> findAllDistinctSubTypes() {
		// Answered by the type name lookup service rather than by querying the events repository
		// as findDistinctSubtypes does.
		return typeNameLookupUtility.findAllDistinctSubTypes();
	}

	@Override
	public List<String> findAllDistinctTypes() {
		return typeNameLookupUtility.findAllDistinctTypes();
	}
}
