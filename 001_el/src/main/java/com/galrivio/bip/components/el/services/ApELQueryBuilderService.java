/*
 * Turns the event-log filter arguments into one SQL string: a COUNT query when count is set,
 * otherwise a sorted, paged SELECT *. Before building, it reloads id-to-name maps from the lookup
 * repositories so it can match filter names to ids. Each map is built in a local variable and then
 * assigned to its volatile field whole, so a reader of any getter sees one load's map. The getters
 * let the caller turn ids in result rows back into names and values.
 */
package com.galrivio.bip.components.el.services;

import static com.galrivio.bip.components.el.constants.ApELQueryBuilderConstants.*;

import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;
import com.galrivio.bip.components.el.dao.entity.ApELCurrentValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventSubtypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventTypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELLogLevelEntity;
import com.galrivio.bip.components.el.dao.entity.ApELOldValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceTypeEntity;
import com.galrivio.bip.components.el.objects.ApELValue;
import com.galrivio.bip.components.el.repository.IApELAttributeNameRepository;
import com.galrivio.bip.components.el.repository.IApELCurrentValueRepository;
import com.galrivio.bip.components.el.repository.IApELEventSubtypeRepository;
import com.galrivio.bip.components.el.repository.IApELEventTypeRepository;
import com.galrivio.bip.components.el.repository.IApELLogLevelRepository;
import com.galrivio.bip.components.el.repository.IApELOldValueRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceIdRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceTypeRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Builds the event log query on ap_el_events for a plain JDBC Statement. Names are turned into the
 * ids of their lookup tables, so only numbers and escaped text literals go into the string.
 * Each call reloads the name maps; a row query also reloads the value maps, which the caller then
 * reads for every row.
 */
@Service
public class ApELQueryBuilderService implements IApELQueryBuilderService {

	/**
	 * Columns the result may be sorted by; any other sort column gives event_time.
	 */
	private static final Set<String> SORT_COLUMNS = Set.of(ID_COLUMN_LABEL, TYPE_COLUMN_LABEL, TYPE_INFO_COLUMN_LABEL,
			SUBTYPE_COLUMN_LABEL, SUBTYPE_INFO_COLUMN_LABEL, ATTRIBUTE_NAME_COLUMN_LABEL, ATTRIBUTE_VALUE_COLUMN_LABEL,
			USER_COLUMN_LABEL, EVENT_TIME_COLUMN_LABEL, REFERENCE_ID_COLUMN_LABEL, LOG_LEVEL_COLUMN_LABEL);

	@Autowired
	private IApELEventTypeRepository eventTypeRepository;
	@Autowired
	private IApELEventSubtypeRepository eventSubtypeRepository;
	@Autowired
	private IApELAttributeNameRepository attributeNameRepository;
	@Autowired
	private IApELOldValueRepository oldValueRepository;
	@Autowired
	private IApELCurrentValueRepository currentValueRepository;
	@Autowired
	private IApELReferenceIdRepository referenceIdRepository;
	@Autowired
	private IApELReferenceTypeRepository referenceTypeRepository;
	@Autowired
	private IApELLogLevelRepository logLevelRepository;

	/**
	 * Each map is replaced by a fresh one on reload and is never edited here after assignment.
	 * referenceTypeMap is filled but read only through its getter.
	 */
	private volatile Map<Long, String> eventTypeMap = new HashMap<>();
	private volatile Map<Long, String> eventSubtypeMap = new HashMap<>();
	private volatile Map<Long, String> actionTypeMap = new HashMap<>();
	private volatile Map<Long, ApELValue> oldValueMap = new HashMap<>();
	private volatile Map<Long, ApELValue> currentValueMap = new HashMap<>();
	private volatile Map<Long, String> referenceIdMap = new HashMap<>();
	private volatile Map<Long, String> referenceTypeMap = new HashMap<>();
	private volatile Map<Long, String> logLevelMap = new HashMap<>();

	@Override
	public String buildQueryFromPartialStrings(List<String> types, String typeInfo, List<String> subtypes,
			String subtypeInfo, List<String> attributes, String attributeValue, String user, String start, String end,
			List<String> referenceIDs, String logLevel, String sortBy, Sort.Direction direction, Long page,
			Long noOfRows, boolean count) {
		// The value maps are only needed to decode returned rows, so a count query, which returns
		// none, skips reloading them.
		loadNameMaps();
		if (!count) {
			loadValueMaps();
		}

		List<String> conditions = new ArrayList<>();
		// Only the numeric ids of matching lookup rows enter the SQL for these list filters, never
		// the names themselves.
		addIdCondition(conditions, QUERY_BUILDER_EVENTTYPE, types, eventTypeMap);
		addLikeCondition(conditions, TYPE_INFO_COLUMN_LABEL, typeInfo);
		addIdCondition(conditions, QUERY_BUILDER_EVENTSUBTYPE, subtypes, eventSubtypeMap);
		addLikeCondition(conditions, SUBTYPE_INFO_COLUMN_LABEL, subtypeInfo);
		addIdCondition(conditions, QUERY_BUILDER_ACTIONTYPE, attributes, actionTypeMap);
		addLikeCondition(conditions, ATTRIBUTE_VALUE_COLUMN_LABEL, attributeValue);
		// The user must match exactly, not by LIKE.
		if (StringUtils.isNotEmpty(user)) {
			conditions.add(USER_COLUMN_LABEL + "=" + QUERY_BUILDER_SINGLE_QUOTE + escape(user) + QUERY_BUILDER_SINGLE_QUOTE);
		}
		// The time strings are not parsed here. They go in as escaped literal text, so how they
		// compare is left to the database.
		if (StringUtils.isNotEmpty(start)) {
			conditions.add(QUERY_BUILDER_EVENT_TIME_GREATER + escape(start) + QUERY_BUILDER_SINGLE_QUOTE);
		}
		if (StringUtils.isNotEmpty(end)) {
			conditions.add(QUERY_BUILDER_EVENT_TIME_LESS + escape(end) + QUERY_BUILDER_SINGLE_QUOTE);
		}
		addIdCondition(conditions, QUERY_BUILDER_REFERENCEID, referenceIDs, referenceIdMap);
		if (StringUtils.isNotEmpty(logLevel)) {
			// The single level name is wrapped in a list so it follows the same rules; an unknown
			// level gives "1=0".
			addIdCondition(conditions, QUERY_BUILDER_LOGLEVEL, List.of(logLevel), logLevelMap);
		}
		// FROM_TABLE ends in WHERE, so an unfiltered query still needs one condition
		String where = conditions.isEmpty() ? "1=1" : String.join(QUERY_BUILDER_AND, conditions);

		if (count) {
			return QUERY_BUILDER_SELECT + QUERY_BUILDER_COUNT + QUERY_BUILDER_FROM_TABLE + where;
		}
		// The column is put into ORDER BY unescaped, so only set members pass. The null check
		// comes first because contains(null) on a Set.of set throws NullPointerException.
		String sortColumn = sortBy != null && SORT_COLUMNS.contains(sortBy) ? sortBy : QUERY_BUILDER_EVENT_TIME;
		// With no direction given, the order is descending.
		Sort.Direction sortDirection = direction == null ? Sort.Direction.DESC : direction;
		// A null, zero or negative page size falls back to the default page size.
		long rows = noOfRows == null || noOfRows <= 0 ? QUERY_BUILDER_DEFAULT_PAGE_SIZE : noOfRows;
		// Pages count from zero: page 2 with 50 rows gives OFFSET 100, so rows 101 to 150 are
		// returned.
		long offset = (page == null || page < 0 ? QUERY_BUILDER_ZERO : page) * rows;
		return QUERY_BUILDER_SELECT + QUERY_BUILDER_ASTERICS + QUERY_BUILDER_FROM_TABLE + where
				+ QUERY_BUILDER_ORDER_BY + sortColumn + QUERY_BUILDER_SPACE + sortDirection.name()
				+ QUERY_BUILDER_LIMIT + rows + QUERY_BUILDER_OFFSET + offset;
	}

	/**
	 * Adds "(column=id OR column=id …)" for every lookup row whose name is listed. Listed names that
	 * no row has match no event, so a list of unknown names only gives "1=0".
	 */
	private static void addIdCondition(List<String> conditions, String columnEquals, List<String> names,
			Map<Long, String> idToName) {
		// A null or empty list adds no condition, so that filter is off. A non-empty list of
		// unknown names instead matches nothing.
		if (names == null || names.isEmpty()) {
			return;
		}
		List<String> alternatives = new ArrayList<>();
		// The whole map is scanned, so a name held by several ids yields one alternative per id.
		// Repeated names in the list add nothing more. For example, names ["A"] with map {1:"A",
		// 2:"B"} give "(" + columnEquals + "1)".
		idToName.forEach((id, name) -> {
			if (names.contains(name)) {
				alternatives.add(columnEquals + id);
			}
		});
		conditions.add(alternatives.isEmpty() ? "1=0"
				: QUERY_BUILDER_OPEN_PARENTHASIS + String.join(QUERY_BUILDER_OR, alternatives)
						+ QUERY_BUILDER_CLOSED_PARENTHASIS);
	}

	/**
	 * Adds "column LIKE '%text%'"; the wildcards of the text itself match only themselves.
	 */
	private static void addLikeCondition(List<String> conditions, String column, String text) {
		if (StringUtils.isNotEmpty(text)) {
			// Two escaping levels apply. The LIKE wildcards are escaped first, then the
			// string-literal escape doubles every backslash. "50%_x" becomes the pattern 50\%\_x
			// and then the literal 50\\%\\_x. Doing them in the other order would leave the
			// wildcards active.
			String literal = escape(text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
			conditions.add(column + QUERY_BUILDER_LIKE + QUERY_BUILDER_SINGLE_QUOTE + QUERY_BUILDER_SHEBANG + literal
					+ QUERY_BUILDER_SHEBANG + QUERY_BUILDER_SINGLE_QUOTE);
		}
	}

	/**
	 * Escapes text for a single-quoted MySQL literal.
	 */
	private static String escape(String text) {
		// A quote is doubled, so O'Brien becomes O''Brien. Backslashes are doubled too because
		// MySQL reads a backslash in a literal as an escape character by default.
		return text.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * If any repository call throws, no field has been assigned yet and the maps from the previous
	 * load stay in place.
	 */
	private void loadNameMaps() {
		Map<Long, String> types = new HashMap<>();
		for (ApELEventTypeEntity entity : eventTypeRepository.findAll()) {
			types.put(entity.getId(), entity.getName());
		}
		Map<Long, String> subtypes = new HashMap<>();
		for (ApELEventSubtypeEntity entity : eventSubtypeRepository.findAll()) {
			subtypes.put(entity.getId(), entity.getName());
		}
		Map<Long, String> attributes = new HashMap<>();
		for (ApELAttributeNameEntity entity : attributeNameRepository.findAll()) {
			attributes.put(entity.getId(), entity.getName());
		}
		Map<Long, String> referenceIds = new HashMap<>();
		for (ApELReferenceIdEntity entity : referenceIdRepository.findAll()) {
			referenceIds.put(entity.getId(), entity.getName());
		}
		Map<Long, String> referenceTypes = new HashMap<>();
		for (ApELReferenceTypeEntity entity : referenceTypeRepository.findAll()) {
			referenceTypes.put(entity.getId(), entity.getName());
		}
		Map<Long, String> logLevels = new HashMap<>();
		for (ApELLogLevelEntity entity : logLevelRepository.findAll()) {
			logLevels.put(entity.getId(), entity.getName());
		}
		// The six fields are assigned one after another, so a concurrent reader may briefly see
		// maps from two different loads.
		eventTypeMap = types;
		eventSubtypeMap = subtypes;
		actionTypeMap = attributes;
		referenceIdMap = referenceIds;
		referenceTypeMap = referenceTypes;
		logLevelMap = logLevels;
	}

	/**
	 * Each old and current value row becomes an ApELValue carrying its value, data type and time,
	 * keyed by the row's id.
	 */
	private void loadValueMaps() {
		Map<Long, ApELValue> oldValues = new HashMap<>();
		for (ApELOldValueEntity entity : oldValueRepository.findAll()) {
			ApELValue value = new ApELValue();
			value.setValue(entity.getOldValue());
			value.setDataType(entity.getDataType());
			value.setValueTime(entity.getValueTime());
			oldValues.put(entity.getId(), value);
		}
		Map<Long, ApELValue> currentValues = new HashMap<>();
		for (ApELCurrentValueEntity entity : currentValueRepository.findAll()) {
			ApELValue value = new ApELValue();
			value.setValue(entity.getCurrentValue());
			value.setDataType(entity.getDataType());
			value.setValueTime(entity.getValueTime());
			currentValues.put(entity.getId(), value);
		}
		oldValueMap = oldValues;
		currentValueMap = currentValues;
	}

	/**
	 * The getters return the field's map as it was at the moment of the call. A later reload
	 * assigns a new map, so a map the caller already holds keeps the earlier data.
	 */
	@Override
	public Map<Long, String> getEventTypeMap() {
		return eventTypeMap;
	}

	@Override
	public Map<Long, String> getEventSubtypeMap() {
		return eventSubtypeMap;
	}

	@Override
	public Map<Long, String> getActionTypeMap() {
		return actionTypeMap;
	}

	/**
	 * This map stays empty until the first non-count query, and a count query leaves it unchanged.
	 */
	@Override
	public Map<Long, ApELValue> getOldValueMap() {
		return oldValueMap;
	}

	@Override
	public Map<Long, ApELValue> getCurrentValueMap() {
		return currentValueMap;
	}

	@Override
	public Map<Long, String> getReferenceIdMap() {
		return referenceIdMap;
	}

	@Override
	public Map<Long, String> getReferenceTypeMap() {
		return referenceTypeMap;
	}

	@Override
	public Map<Long, String> getLogLevelMap() {
		return logLevelMap;
	}
}
