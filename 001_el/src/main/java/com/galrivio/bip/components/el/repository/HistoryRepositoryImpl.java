/*
 * Builds and runs two native SQL queries for each history search: one for the rows of the page and
 * one that counts every match. Both share the same FROM/WHERE text and named parameters. findAll
 * gathers the conditions from the filter and then picks one of two shapes: raw events ordered by
 * time, or grouped rows whose select list is the grouping columns followed by one aggregate
 * expression per function. Column aliases double as keys into the Tuple, which lets toEvent map
 * each row back into an EventDTO. The older filter type is copied into the newer one and follows
 * the same path.
 */
package com.galrivio.bip.components.el.repository;

import static com.galrivio.bip.components.el.constants.ApELQueryBuilderConstants.*;

import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.EventLogHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.SortAttribute;
import com.galrivio.bip.components.el.objects.SortType;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.Tuple;

/**
 * The HistoryRepository fragment of EventsRepository: history read from ap_el_events with the
 * names of the lookup tables. Without functions each event is one row; with functions the events
 * are grouped by type and attribute name, by the field groups asked for (SUBTYPE, ATTRIBUTE_VALUE)
 * and by the last time group listed. Event times are UTC, as the publisher writes them.
 */
public class HistoryRepositoryImpl implements HistoryRepository {

	/**
	 * Subtype and attribute name are left joins, so events without them still appear with null
	 * names. The event type is an inner join, so an event whose type row is missing is dropped.
	 * WHERE 1=1 lets every later condition start with AND.
	 */
	private static final String FROM = " FROM ap_el_events o JOIN ap_el_event_type t ON t.id = o.type"
			+ " LEFT JOIN ap_el_event_subtype s ON s.id = o.subtype"
			+ " LEFT JOIN ap_el_attribute_name a ON a.id = o.attribute_name WHERE 1=1";

	/**
	 * The attribute value as a number, so that min and max do not compare text.
	 */
	private static final String NUMBER = "(o." + ATTRIBUTE_VALUE_COLUMN_LABEL + " + 0)";

	/**
	 * Puts a space between date and time and keeps milliseconds, e.g. 2024-01-01 10:00:00.250.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	@PersistenceContext(unitName = "ElPU")
	private EntityManager em;

	@Override
	public List<HistoryDTO> findAll(EventLogHistoryFilterDTO filter, boolean download) {
		EventHistoryFilterDTO searchFilter = new EventHistoryFilterDTO();
		searchFilter.setType(filter.getType());
		searchFilter.setSubType(filter.getSubType());
		searchFilter.setName(filter.getName());
		searchFilter.setStartDate(filter.getStartDate());
		searchFilter.setEndDate(filter.getEndDate());
		searchFilter.setFunctions(filter.getFunctions());
		searchFilter.setGroupBy(filter.getGroupBy());
		searchFilter.setPageNo(filter.getPageNo());
		searchFilter.setPageSize(filter.getPageSize());
		return findAll(searchFilter, download);
	}

	/**
	 * A download returns every row; otherwise one page (pageNo from 0, pageSize 100 unless given).
	 * totalRows counts all rows, or groups, that match.
	 */
	@Override
	public List<HistoryDTO> findAll(EventHistoryFilterDTO filter, boolean download) {
		// Each named value is collected once here, so the page query and the count query get
		// identical bindings.
		Map<String, Object> params = new HashMap<>();
		StringBuilder where = new StringBuilder(FROM);
		addNames(where, params, "t.name", "types", filter.getType());
		addNames(where, params, "s.name", "subtypes", filter.getSubType());
		addNames(where, params, "a.name", "names", filter.getName());
		// parseTime turns the text into a UTC LocalDateTime to compare against the stored UTC
		// times.
		if (filter.getStartDate() != null) {
			where.append(" AND o.event_time >= :startTime");
			params.put("startTime", parseTime(filter.getStartDate()));
		}
		if (filter.getEndDate() != null) {
			where.append(" AND o.event_time <= :endTime");
			params.put("endTime", parseTime(filter.getEndDate()));
		}

		List<AggregateFunction> functions = filter.getFunctions() == null ? List.of() : filter.getFunctions();
		List<GroupBy> groupBy = filter.getGroupBy() == null ? List.of() : filter.getGroupBy();
		// alias -> expression; the aliases are the EventDTO properties they fill
		Map<String, String> columns = new LinkedHashMap<>();
		columns.put(TYPE_COLUMN_LABEL, "t.name");
		String select;
		String countQuery;
		String order;
		// Raw shape: every event is its own row, and the count is a plain COUNT over the same
		// WHERE.
		if (functions.isEmpty()) {
			columns.put(SUBTYPE_COLUMN_LABEL, "s.name");
			columns.put(QUERY_BUILDER_ALIAS_ATTRIBUTE_NAME, "a.name");
			columns.put(QUERY_BUILDER_ALIAS_ATTRIBUTE_VALUE, "o." + ATTRIBUTE_VALUE_COLUMN_LABEL);
			columns.put(QUERY_BUILDER_ALIAS_EVENT_TIMESTAMP, QUERY_BUILDER_O_EVENT_TIME);
			select = selectList(columns) + where;
			countQuery = QUERY_BUILDER_SELECT + QUERY_BUILDER_COUNT + where;
			// o.id breaks ties between events with the same sort value, which keeps page
			// boundaries stable.
			order = orderBy(filter, columns, QUERY_BUILDER_O_EVENT_TIME) + ", o.id";
		} else {
			// Grouped shape: type and attribute name are always grouping columns; subtype and
			// value are added only when asked for.
			columns.put(QUERY_BUILDER_ALIAS_ATTRIBUTE_NAME, "a.name");
			if (groupBy.contains(GroupBy.SUBTYPE)) {
				columns.put(SUBTYPE_COLUMN_LABEL, "s.name");
			}
			if (groupBy.contains(GroupBy.ATTRIBUTE_VALUE)) {
				columns.put(QUERY_BUILDER_ALIAS_ATTRIBUTE_VALUE, "o." + ATTRIBUTE_VALUE_COLUMN_LABEL);
			}
			String timeFormat = null;
			// Only the last time group in the list counts. For example, [BY_DAY, BY_HOUR] groups
			// by hour.
			for (GroupBy group : groupBy) {
				if (group.isTimeGroup()) {
					timeFormat = timeFormat(group);
				}
			}
			if (timeFormat != null) {
				// The grouped time is DATE_FORMAT text, e.g. %Y-%m gives 2024-03. Each format runs
				// from the year downward, so sorting the text also sorts by time.
				columns.put(QUERY_BUILDER_ALIAS_EVENT_TIME, "DATE_FORMAT(" + QUERY_BUILDER_O_EVENT_TIME + ", '" + timeFormat + "')");
			}
			// GROUP BY repeats the expressions, not the aliases, in the order of the columns map.
			String groups = QUERY_BUILDER_GROUP_BY + String.join(QUERY_BUILDER_COMMA, columns.values());
			Map<String, String> aggregates = new LinkedHashMap<>();
			for (AggregateFunction function : functions) {
				aggregates.put(function.name(), aggregate(function));
			}
			Map<String, String> all = new LinkedHashMap<>(columns);
			all.putAll(aggregates);
			select = selectList(all) + where + groups;
			// Wrapping the grouped query counts the groups; a COUNT inside it would return one
			// count per group instead.
			countQuery = QUERY_BUILDER_SELECT + QUERY_BUILDER_COUNT + "FROM (SELECT 1 AS x" + where + groups + ") g";
			// The chosen sort comes first. Each grouping column then follows by alias as a
			// tie-breaker.
			order = orderBy(filter, all, "`" + (timeFormat != null ? QUERY_BUILDER_ALIAS_EVENT_TIME : TYPE_COLUMN_LABEL) + "`");
			for (String alias : columns.keySet()) {
				order += QUERY_BUILDER_COMMA + "`" + alias + "`";
			}
		}

		// Requesting Tuple keeps the aliases, which toEvent reads the values by.
		Query query = em.createNativeQuery(select + QUERY_BUILDER_ORDER_BY + order, Tuple.class);
		Query count = em.createNativeQuery(countQuery);
		params.forEach((name, value) -> {
			query.setParameter(name, value);
			count.setParameter(name, value);
		});
		// pageNo times pageSize is the offset, e.g. page 3 with size 50 skips 150 rows. A download
		// applies no limit.
		if (!download) {
			int pageSize = filter.getPageSize() == null ? QUERY_BUILDER_DEFAULT_PAGE_SIZE : filter.getPageSize();
			int pageNo = filter.getPageNo() == null ? QUERY_BUILDER_ZERO : filter.getPageNo();
			query.setFirstResult(pageNo * pageSize);
			query.setMaxResults(pageSize);
		}

		List<EventDTO> events = new ArrayList<>();
		for (Object row : query.getResultList()) {
			events.add(toEvent((Tuple) row, functions));
		}
		HistoryDTO history = new HistoryDTO();
		history.setEvents(events);
		// The driver decides the exact numeric class of the count, so it is read through Number.
		history.setTotalRows(((Number) count.getSingleResult()).longValue());
		List<HistoryDTO> result = new ArrayList<>();
		result.add(history);
		return result;
	}

	@Override
	public List<String> findTypesBySubTypes(List<String> subTypes) {
		return findTypesWith("JOIN ap_el_event_subtype s ON s.id = o.subtype WHERE s.name IN (:names)", subTypes);
	}

	@Override
	public List<String> findTypesByNames(List<String> names) {
		return findTypesWith("JOIN ap_el_attribute_name a ON a.id = o.attribute_name WHERE a.name IN (:names)", names);
	}

	@SuppressWarnings("unchecked")
	private List<String> findTypesWith(String join, List<String> names) {
		// Null or empty input returns an empty list without a query, since an empty IN list would
		// not be valid SQL.
		if (names == null || names.isEmpty()) {
			return new ArrayList<>();
		}
		return em.createNativeQuery("SELECT DISTINCT t.name FROM ap_el_events o JOIN ap_el_event_type t ON t.id = o.type "
				+ join + " ORDER BY t.name").setParameter("names", names).getResultList();
	}

	private static void addNames(StringBuilder where, Map<String, Object> params, String column, String name,
			List<String> values) {
		// A null or empty list adds nothing, leaving that name unrestricted.
		if (values != null && !values.isEmpty()) {
			where.append(QUERY_BUILDER_AND).append(column).append(" IN (:").append(name).append(")");
			params.put(name, values);
		}
	}

	private static String selectList(Map<String, String> columns) {
		List<String> items = new ArrayList<>();
		columns.forEach((alias, expression) -> items.add(expression + " AS `" + alias + "`"));
		return QUERY_BUILDER_SELECT + String.join(QUERY_BUILDER_COMMA, items);
	}

	/**
	 * The filter's sort attribute if the query selects it, else the given column; then the
	 * filter's direction.
	 */
	private static String orderBy(EventHistoryFilterDTO filter, Map<String, String> columns, String fallback) {
		SortAttribute attribute = filter.getSortAttribute();
		// value maps to the value alias. date maps to the exact timestamp when it is selected and
		// to the grouped time otherwise. Any other attribute maps to its own name, and an alias
		// the query does not select falls back.
		String alias = attribute == null ? null : switch (attribute) {
			case value -> QUERY_BUILDER_ALIAS_ATTRIBUTE_VALUE;
			case date -> columns.containsKey(QUERY_BUILDER_ALIAS_EVENT_TIMESTAMP) ? QUERY_BUILDER_ALIAS_EVENT_TIMESTAMP
					: QUERY_BUILDER_ALIAS_EVENT_TIME;
			default -> attribute.name();
		};
		String column = alias != null && columns.containsKey(alias) ? "`" + alias + "`" : fallback;
		// Any sort type other than desc, including null, sorts ascending.
		return column + (filter.getSortType() == SortType.desc ? " DESC" : " ASC");
	}

	private static String timeFormat(GroupBy group) {
		return switch (group) {
			case BY_YEAR -> "%Y";
			case BY_MONTH -> "%Y-%m";
			case BY_DAY -> "%Y-%m-%d";
			case BY_HOUR -> "%Y-%m-%d %H:00";
			case BY_MINUTE -> "%Y-%m-%d %H:%i";
			case BY_SECOND -> "%Y-%m-%d %H:%i:%s";
			// A time group not listed above formats down to microseconds, so each distinct event
			// time becomes its own group.
			default -> "%Y-%m-%d %H:%i:%s.%f";
		};
	}

	private static String aggregate(AggregateFunction function) {
		return switch (function) {
			// Counts only the non-null values in the group.
			case count -> "COUNT(o." + ATTRIBUTE_VALUE_COLUMN_LABEL + ")";
			case sum -> "SUM" + NUMBER;
			case min -> "MIN" + NUMBER;
			case max -> "MAX" + NUMBER;
			case avg, mean -> "AVG" + NUMBER;
			// The spread is the numeric maximum minus the numeric minimum of the group.
			case spread -> "MAX" + NUMBER + " - MIN" + NUMBER;
			case stddev -> "STDDEV_SAMP" + NUMBER;
			// first joins the group's values with newlines, ordered by time and then id, and keeps
			// the text before the first newline. A value that itself contains a newline is cut at
			// that point.
			case first -> "SUBSTRING_INDEX(GROUP_CONCAT(o." + ATTRIBUTE_VALUE_COLUMN_LABEL
					+ " ORDER BY o.event_time, o.id SEPARATOR '\\n'), '\\n', 1)";
			case last -> "SUBSTRING_INDEX(GROUP_CONCAT(o." + ATTRIBUTE_VALUE_COLUMN_LABEL
					+ " ORDER BY o.event_time DESC, o.id DESC SEPARATOR '\\n'), '\\n', 1)";
			// Thrown while the SQL is being built, so an unmapped function fails the search before
			// any query runs.
			default -> throw new HistorianRuntimeException("Aggregate function " + function + " is not available on MySQL");
		};
	}

	private static EventDTO toEvent(Tuple row, List<AggregateFunction> functions) {
		Map<String, Object> values = new HashMap<>();
		// Aliases become map keys, so a column the query did not select reads as null below.
		row.getElements().forEach(element -> values.put(element.getAlias(), row.get(element)));
		EventDTO event = new EventDTO();
		event.setType((String) values.get(TYPE_COLUMN_LABEL));
		event.setSubtype((String) values.get(SUBTYPE_COLUMN_LABEL));
		event.setAttributeName((String) values.get(QUERY_BUILDER_ALIAS_ATTRIBUTE_NAME));
		event.setValue(values.get(QUERY_BUILDER_ALIAS_ATTRIBUTE_VALUE));
		Object time = values.get(QUERY_BUILDER_ALIAS_EVENT_TIMESTAMP);
		if (time != null) {
			// Keeps milliseconds: 10:00:00.250123 becomes 2024-01-01T10:00:00.250.
			// LocalDateTime.toString drops zero seconds, so 10:00:00.000 gives 2024-01-01T10:00.
			LocalDateTime eventTime = ((Timestamp) time).toLocalDateTime().truncatedTo(ChronoUnit.MILLIS);
			event.setEventTime(eventTime.toString());
			event.setDate(eventTime.format(DATE_FORMAT));
		} else if (values.get(QUERY_BUILDER_ALIAS_EVENT_TIME) != null) {
			String date = (String) values.get(QUERY_BUILDER_ALIAS_EVENT_TIME);
			// the exact event time comes with microseconds; keep milliseconds
			event.setDate(date.length() > 23 ? date.substring(0, 23) : date);
		}
		for (AggregateFunction function : functions) {
			Object value = values.get(function.name());
			switch (function) {
				// Numeric results arrive as driver-specific Number types and are converted. A null
				// result, as for a group whose values are all null, stays null.
				case count -> event.setCount(value == null ? null : ((Number) value).longValue());
				case sum -> event.setSum(value == null ? null : ((Number) value).doubleValue());
				case min -> event.setMin(value);
				case max -> event.setMax(value);
				case avg, mean -> event.setAvg(value == null ? null : ((Number) value).doubleValue());
				case spread -> event.setSpread(value);
				case stddev -> event.setStddev(value);
				case first -> event.setFirst(value);
				case last -> {
					// the CSV shows the last value in its Value column
					event.setLast(value);
					event.setValue(value);
				}
				default -> {
				}
			}
		}
		return event;
	}

	/**
	 * Reads "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (or a local date-time) as a UTC date-time.
	 */
	private static LocalDateTime parseTime(String time) {
		try {
			// An instant such as 2024-01-01T10:00:00.000Z is read in UTC. Text without a zone,
			// such as 2024-01-01T10:00:00, falls back to LocalDateTime.parse and is taken as UTC
			// already. Anything else throws DateTimeParseException out of findAll.
			return LocalDateTime.ofInstant(Instant.parse(time), ZoneOffset.UTC);
		} catch (DateTimeParseException e) {
			return LocalDateTime.parse(time);
		}
	}
}
