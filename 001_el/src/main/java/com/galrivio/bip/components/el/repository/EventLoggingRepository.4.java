package com.galrivio.bip.components.el.repository;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class EventLoggingRepository implements IEventLogging {

	/**
	 * 
	 * This method constructs the event dto list extracting values from
	 * queryresults
	 */
	private void populateEventsList(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series,
			InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, String columnName,
			List<EventDTO> eventDto) {

		EventDTO dto = new EventDTO();
		String[] columnWithDataTypeArray = columnName.split(getFieldNameDelimiters());
		String tag = series.getTags().get("subtype");
		// && binds tighter than ||, so this branch runs when functions other than distinct are
		// requested, or whenever a group-by is set.
		if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && !hasDistinct(searchFilter)
				|| ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
			if (columnWithDataTypeArray.length > 1 && pivotValue != null) {
				// The column name before the data type suffix is split on "-" into aggregate and
				// attribute name, e.g. "count-temperature" gives ["count", "temperature"].
				String[] columnWithAggregate = columnWithDataTypeArray[0].split("-");
				if (columnWithAggregate.length > 1) {
					if (ObjectUtils.isNotEmpty(searchFilter.getName())
							&& !searchFilter.getName().contains(replaceCharacters(columnWithAggregate[1]))) {
						return;
					}
					long value = 0;
					if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())
							&& ObjectUtils.isEmpty(searchFilter.getGroupBy())) {
						// Adds up the counts already collected for this attribute and series, so
						// that count columns arriving in several rows build one running total.
						value = eventDto.stream()
								.filter(k -> k.getAttributeName().equals(columnWithAggregate[1])
										&& k.getType().equals(series.getName()))
								.flatMapToLong(k -> LongStream.of(k.getCount())).sum();
					} else if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())
							&& ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
						value = eventDto.stream()
								.filter(k -> k.getType().equals(series.getName())
										&& k.getAttributeName().equals(columnWithAggregate[1])
										&& k.getEventTime()
												.equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()))
								.flatMapToLong(k -> LongStream.of(k.getCount())).sum();
					}
					if (ObjectUtils.isNotEmpty(value) && columnName.contains(AggregateFunction.count.toString())) {
						// Existing counts 3 and 4 with a pivot of "5" give "12". The pivot must be
						// integer text, or Long.parseLong throws NumberFormatException.
						pivotValue = value + Long.parseLong(pivotValue.toString());
						pivotValue = String.valueOf(pivotValue);
					}
					// Only the part before the data type suffix is kept, so later splits on "-"
					// see just aggregate and attribute.
					columnName = columnWithDataTypeArray[0];
				}
			}
			populateAggregateAndGroupByValues(searchFilter, series, seriesValue, pivotValue, columnName, eventDto, dto,
					tag);
		} else if (hasDistinct(searchFilter)) {
			if (columnWithDataTypeArray.length > 1 && pivotValue != null) {
				columnName = columnWithDataTypeArray[0];
			}
			// Distinct results get a fresh EventDTO, not the one created at the top.
			populateAggregateAndGroupByValues(searchFilter, series, seriesValue, pivotValue, columnName, eventDto,
					new EventDTO(), tag);
		} else if (ObjectUtils.isNotEmpty(pivotValue) || ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
			if (columnWithDataTypeArray.length > 1) {
				if (ObjectUtils.isNotEmpty(searchFilter.getName())
						&& !searchFilter.getName().contains(replaceCharacters(columnWithDataTypeArray[0]))) {
					return;
				}
				columnName = columnWithDataTypeArray[0];
			}
			populateEventDTO(series, seriesValue, pivotValue, dto, columnName, true, null,searchFilter);
			eventDto.add(dto);
		}
	}

	/**
	 * Expects getFunctions() to be non-null, because the loop would throw NullPointerException on
	 * a null list.
	 */
	private boolean hasDistinct(EventHistoryFilterDTO searchFilter) {
		boolean hasDistinctAggregateFunction = false;
		for(AggregateFunction agg: searchFilter.getFunctions()) {
			if(agg.equals(AggregateFunction.distinct)) {
				hasDistinctAggregateFunction = true;
				break;
			}
		}
		return hasDistinctAggregateFunction;
	}

	/**
	 * 
	 * This method sets the fields of EventDTO
	 */
	private void populateEventDTO(InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue,
			Object pivotValue, EventDTO dto, String columnName, boolean setAttributeValue, final String tag, EventHistoryFilterDTO searchFilter) {
		dto.setAttributeName(columnName);
		Object time = seriesValue.getValueByKey("time");
		// A blank time or the text "0" counts as no timestamp, so no time or date is set from it.
		if(ObjectUtils.isNotEmpty(time) && StringUtils.isNotBlank(time.toString()) && !time.toString().equals("0") 
				&& includeTimeAndSortByTime(searchFilter)) {
			if(searchFilter.isGroupByYear() || searchFilter.isGroupByMonth()) {
				dto.setDate(extractGroupByMonthAndYear(seriesValue, series, searchFilter));
				dto.setEventTime(getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString());
			} else {
				dto.setEventTime(getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString());
				dto.setDate(extractDateTime(searchFilter, getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS)).replace("T", " "));
			}
		} else if (searchFilter.isGroupByYear() || searchFilter.isGroupByMonth()) {
			dto.setDate(extractGroupByMonthAndYear(seriesValue, series, searchFilter));
			dto.setEventTime(getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString());
		} 
		// The subtype comes from the explicit tag first, then from the record's subtype column,
		// and is otherwise "". It is therefore never null for DTOs built here, which the equals
		// checks on getSubtype() rely on.
		if (StringUtils.isNotBlank(tag)) {
			dto.setSubtype(tag);
		} else if (seriesValue.getValueByKey("subtype") != null) {
			dto.setSubtype(seriesValue.getValueByKey("subtype").toString());
		} else {
			dto.setSubtype("");
		}
		dto.setType(series.getName());
		// Aggregate callers pass false because processAggregateResults fills in the value instead.
		if (setAttributeValue) {
			dto.setValue(pivotValue);
		}
	}

	/**
	 * 
	 * This method determines process of updating eventdto list by aggregate or
	 * groupby values
	 */
	private void populateAggregateAndGroupByValues(EventHistoryFilterDTO searchFilter,
			InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue,
			String columnName, final List<EventDTO> eventDto, final EventDTO dto, final String tag) {
		// The column name must contain "-", with the aggregate before it and the attribute after
		// it, or keys[1] throws ArrayIndexOutOfBoundsException.
		String[] keys = columnName.split("-");
		if (ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
			processGroupBy(searchFilter, series, seriesValue, pivotValue, eventDto, dto, tag, keys);
		} else {
			processAggregation(searchFilter, series, seriesValue, pivotValue, eventDto, dto, tag, keys);
		}
	}

	/**
	 * This method processes the groupby values and updates the eventdto if fields
	 * exists
	 */
	private void processGroupBy(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series,
			InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, final List<EventDTO> eventDto,
			final EventDTO dto, final String tag, String[] keys) {
		boolean hasAnyDsWithTag;
		boolean hasDSwithTagAndTime;
		boolean isFieldPresent;
		// With subtype grouping, a row merges into an existing entry that has the same type,
		// subtype and attribute.
		if (searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
			hasAnyDsWithTag = false;
			String dsName = series.getName();
			if (StringUtils.isNotBlank(tag)) {
				hasAnyDsWithTag = eventDto.stream().anyMatch(k3 -> k3.getType().equalsIgnoreCase(dsName)
						&& k3.getSubtype().equals(tag) && k3.getAttributeName().equals(keys[1]) && k3.getType().equals(series.getName()));
			} else if (StringUtils.isBlank(tag)) {
				String tag1 = "";
				hasAnyDsWithTag = eventDto.stream().anyMatch(k3 -> k3.getType().equalsIgnoreCase(dsName)
						&& k3.getSubtype().equals(tag1) && k3.getAttributeName().equals(keys[1]) && k3.getType().equals(series.getName()));
			}
			// && binds tighter than ||. Since SUBTYPE is already in the group-by here, this
			// reduces to: no matching entry, an empty list, or time grouping.
			if (!hasAnyDsWithTag
					&& (!ObjectUtils.isNotEmpty(searchFilter.getSubType())
							|| searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)
							|| !ObjectUtils.isNotEmpty(searchFilter.getFunctions()))
					|| !ObjectUtils.isNotEmpty(eventDto) || isGroupByTime(searchFilter)) {
				// Time grouping also matches on event time, so each time bucket gets its own
				// entry.
				if (isGroupByTime(searchFilter)) {
					hasDSwithTagAndTime = false;
					if (StringUtils.isNotBlank(tag)) {
						hasDSwithTagAndTime = eventDto.stream()
								.anyMatch(k3 -> k3.getType().equalsIgnoreCase(dsName) && k3.getSubtype().equals(tag)
										&& k3.getAttributeName().equals(keys[1]) && k3.getType().equals(series.getName()) 
										&& k3.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()));
					}
					if (StringUtils.isBlank(tag)) {
						hasDSwithTagAndTime = eventDto.stream()
								.anyMatch(k3 -> k3.getType().equalsIgnoreCase(dsName)
										&& k3.getAttributeName().equals(keys[1]) && k3.getType().equals(series.getName()) 
										&& k3.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()));
					}
					if (hasDSwithTagAndTime) {
						if (StringUtils.isNotBlank(tag)) {
							eventDto.stream()
									.filter(event -> event.getAttributeName().equals(keys[1])
											&& event.getType().equalsIgnoreCase(dsName)
											&& event.getSubtype().equals(tag) 
											&& event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()))
									.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
						} else if (StringUtils.isBlank(tag)) {
							eventDto.stream()
									.filter(event -> event.getAttributeName().equals(keys[1])
											&& event.getType().equalsIgnoreCase(dsName) && event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()))
									.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
						}
					} else {
						addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
					}
				} else {
					addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
				}
			} else {
				if (StringUtils.isNotBlank(tag)) {
					eventDto.stream()
							.filter(event -> event.getAttributeName().equals(keys[1])
									&& event.getType().equalsIgnoreCase(dsName) && event.getSubtype().equals(tag))
							.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
				} else if (StringUtils.isBlank(tag)) {
					eventDto.stream().filter(event -> event.getAttributeName().equals(keys[1])
							&& event.getType().equalsIgnoreCase(dsName))
							.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
				}
			} 
		} else {
			// Without subtype grouping, entries are keyed by attribute and type, plus either the
			// exact event time or the month/year date.
			if (isFieldWithSameDataSource(searchFilter, series.getName(), keys[1])) {
				if(!searchFilter.isGroupByMonth() && !searchFilter.isGroupByYear()) {
					isFieldPresent = eventDto.stream().anyMatch(val -> val.getAttributeName().equals(keys[1]) 
							&& val.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString())
							&& val.getType().equals(series.getName()));
				} else {
					isFieldPresent = eventDto.stream().anyMatch(val -> val.getAttributeName().equals(keys[1])
							&& val.getDate().equals(extractGroupByMonthAndYear(seriesValue, series, searchFilter))
							&& val.getType().equals(series.getName()));
				}
				if (isFieldPresent) {
					if(!searchFilter.isGroupByMonth() && !searchFilter.isGroupByYear()) {
						eventDto.stream()
						.filter(event -> event.getAttributeName().equals(keys[1]) 
								&& event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()) 
								&& event.getType().equals(series.getName()))
						.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
					} else {
						eventDto.stream()
						.filter(event -> event.getAttributeName().equals(keys[1]) 
								&& event.getDate().equals(extractGroupByMonthAndYear(seriesValue, series, searchFilter)))
						.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
					}
				} else {
					addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
				}
			}
		}
	}

	/**
	 * 
	 * This method processes the aggregate values for eventdto
	 */
	private void processAggregation(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series,
			InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, final List<EventDTO> eventDto,
			final EventDTO dto, final String tag, String[] keys) {
		boolean isFieldPresent = false;
		String subtype;
		// The record's own subtype column takes precedence over the series tag.
		if (seriesValue.getValueByKey("subtype") != null) {
			subtype = seriesValue.getValueByKey("subtype").toString();
		} else if (ObjectUtils.isNotEmpty(series.getTags())) {
			subtype = series.getTags().get("subtype");
		} else {
			subtype = null;
		}
		// Distinct never merges, so every distinct value becomes its own entry.
		if(!hasDistinct(searchFilter)) {
			if (!ObjectUtils.isEmpty(searchFilter.getSubType()) && !StringUtils.isBlank(subtype)) {
				isFieldPresent = eventDto.stream()
						.anyMatch(val -> val.getAttributeName().equals(keys[1]) 
								&& val.getType().equals(series.getName()) 
								&& val.getSubtype().equals(subtype));
			} else {
				isFieldPresent = eventDto.stream().anyMatch(val -> val.getAttributeName().equals(keys[1]) 
						&& val.getType().equals(series.getName()));
			}
		}
		// Only the first requested function decides this. The list must be non-empty or get(0)
		// throws.
		String topOrBottom = searchFilter.getFunctions().get(0).toString();
		// top and bottom return several rows per attribute, so each row is added as a new entry
		// rather than merged.
		if (isFieldPresent && !topOrBottom.equalsIgnoreCase("top") && !topOrBottom.equalsIgnoreCase("bottom")) {
			eventDto.stream().filter(event -> event.getAttributeName().equals(keys[1]))
					.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
		} else {
			addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
		}
	}

	/**
	 * This method adds the new event in the eventdto list
	 */
	private void addEventToEventsList(InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue,
			Object pivotValue, final List<EventDTO> eventDto, final EventDTO dto, final String tag, String[] keys, EventHistoryFilterDTO searchFilter) {
		// Fields are set before the aggregate value is applied, and the DTO is added only after
		// both steps.
		populateEventDTO(series, seriesValue, pivotValue, dto, keys[1], false, tag, searchFilter);
		processAggregateResults(pivotValue, keys[0], dto);
		eventDto.add(dto);
	}

	/**
	 * 
	 * This method gets the map of records, keyed by their index
	 */
	private Map<Integer, Object> getRecordsMap(Object[] val) {
		Map<Integer, Object> recordMap = new HashMap<>(val.length);
		for (int i = 0; i < val.length; i++) {
			recordMap.put(i, val[i]);
		}
		return recordMap;

	}

}
