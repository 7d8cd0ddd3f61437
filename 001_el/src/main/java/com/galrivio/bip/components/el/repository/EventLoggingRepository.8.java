package com.galrivio.bip.components.el.repository;
import com.galrivio.ap.dateutils.DateTimeUtils;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.querybuilder.BuiltQuery;
import org.influxdb.querybuilder.SelectQueryImpl;
import org.influxdb.querybuilder.clauses.Clause;
import org.influxdb.querybuilder.clauses.ConjunctionClause;
import org.influxdb.querybuilder.clauses.NestedClause;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Builds InfluxQL query parts from an EventHistoryFilterDTO. The query target is the filter's
 * bucket name when it is set, and otherwise the configured bucket.
 */
@Repository
public class EventLoggingRepository implements IEventLogging {

    /**
     * Defaults to "events" when the influxdb.bucket property is not set.
     */
    @Value("${influxdb.bucket:events}")
    private String bucket;

    public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

    private void buildGroupByQueries(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        // Subtype becomes a group key when subtypes are filtered together with aggregate
        // functions, or when SUBTYPE grouping is requested explicitly.
        boolean addSubtype = ObjectUtils.isNotEmpty(searchFilter.getSubType()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions())
                || searchFilter.getGroupBy() != null && searchFilter.getGroupBy().contains(GroupBy.SUBTYPE);
        boolean subTypeGrpAdded = false;

        if (searchFilter.getGroupBy() != null && !searchFilter.getGroupBy().isEmpty()) {
            for (GroupBy groupBy : searchFilter.getGroupBy()) {
                switch (groupBy) {
                    // When needed, each time bucket carries subtype as a second key.
                    // subTypeGrpAdded records that, so the plain subtype grouping at the end is
                    // not added again.
                    case BY_SECOND -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "s"), "subtype");
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "s"));
                        }
                    }
                    case BY_MINUTE -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "m"), "subtype");
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "m"));
                        }
                    }
                    case BY_HOUR -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "h"), "subtype");
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "h"));
                        }
                    }
                    case BY_DAY -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "d"), "subtype");
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "d"));
                        }
                    }
                    // InfluxQL time() durations go no larger than weeks, so calendar months and
                    // years are grouped on the MONTH and YEAR tags instead of a time bucket.
                    case BY_MONTH -> {
                        if (addSubtype) {
                            selectQuery.groupBy("MONTH", "YEAR", "subtype");
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy("MONTH", "YEAR");
                        }
                    }
                    case BY_YEAR -> {
                        if (addSubtype) {
                            selectQuery.groupBy("YEAR", String.join(",", "subtype"));
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy("YEAR");
                        }
                    }
                    default -> {
                    }
                }
            }
        }
        // This covers SUBTYPE-only grouping and the case with no time grouping at all. For
        // example, subtypes with functions and an empty groupBy yield GROUP BY subtype.
        if (addSubtype && !subTypeGrpAdded) {
            selectQuery.groupBy("subtype");
        }
    }

    private void buildAggregateQuery(@NotNull EventHistoryFilterDTO searchFilter, String countQuery, @NotNull List<String> queryList) {
        String database = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
        for (String type : searchFilter.getType()) {
            buildAggregateQueryForMeasurement(searchFilter, countQuery, queryList, type, database);
        }
    }

    private void buildAggregateQueryForTotalCount(@NotNull EventHistoryFilterDTO searchFilter, String countQuery, @NotNull List<String> queryList) {
        // Counts ENTITY into a column named "count-ENTITY".
        String countFn = "count(\"ENTITY\") AS \"count-ENTITY\"";
        for (String type : searchFilter.getType()) {
            Map<String, String> fieldMap = new HashMap<>();

            if (searchFilter.getFieldDataTypes().get(type) != null) {
                fieldMap.putAll((Map<String, String>) searchFilter.getFieldDataTypes().get(type));
            }
            // "Note" is left out of the comparison, so a request naming every other field of the
            // type counts as a full selection.
            Set<String> strings = new HashSet<>(fieldMap.keySet());
            strings.remove("Note");

            Set<String> names = new HashSet<>(searchFilter.getName());

            // When the requested names cover every known field, one count over ENTITY replaces the
            // per-field aggregates. Otherwise each field is aggregated separately. A type with no
            // fieldDataTypes entry gives an empty set and always takes the count path.
            if (names.containsAll(strings)) {
                String updatedQuery = countQuery.replace("dsName", getTypeAsString(List.of(type)));
                updatedQuery = updatedQuery.replace("function", countFn);
                queryList.add(updatedQuery);
            } else{
                String database = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
                buildAggregateQueryForMeasurement(searchFilter, countQuery, queryList, type, database);
            }
        }
    }

    private void buildAggregateQueryForMeasurement(@NotNull EventHistoryFilterDTO searchFilter, String countQuery, @NotNull List<String> queryList, String type, String database) {
        // If the schema lookup returns nothing, no query is emitted for this type, even when the
        // filter supplied field types.
        Map<String, String> fieldWithDataTypeMap = getFieldsWithDatatype(type, database);
        Map<String, String> fieldDataType = (Map<String, String>) searchFilter.getFieldDataTypes().get(type);

        StringBuilder aggregateQueryBuilder = new StringBuilder();
        if (ObjectUtils.isNotEmpty(fieldWithDataTypeMap)) {
            // Resolved types are written back into the filter's fieldDataTypes, so later calls for
            // the same type see them. Blank types are filled only where the schema knows the
            // field.
            if (fieldDataType == null) {
                fieldDataType = fieldWithDataTypeMap;
                searchFilter.getFieldDataTypes().put(type, fieldDataType);
            } else {
                for (Map.Entry<String, String> entry : fieldDataType.entrySet()) {
                    if (StringUtils.isBlank(entry.getValue()) && fieldWithDataTypeMap.containsKey(entry.getKey())) {
                        fieldDataType.put(entry.getKey(), fieldWithDataTypeMap.get(entry.getKey()));
                    }
                }
                searchFilter.getFieldDataTypes().put(type, fieldDataType);
            }

            for (AggregateFunction aggregateFunction : searchFilter.getFunctions()) {
                if(ObjectUtils.isNotEmpty(searchFilter.getName())) {
                    for (Map.Entry<String, String> entry : fieldDataType.entrySet()) {
                        String field = entry.getKey();
                        String dataType = entry.getValue();
                        if (searchFilter.getName().contains(field)) {
                            if (StringUtils.isNotBlank(dataType) && isApplicableAggregateFunction(aggregateFunction, dataType)) {
                                if (aggregateFunction == AggregateFunction.avg) {
                                    //For avg aggregate function, we need to apply mean function in influx-db
                                    aggregateFunction = AggregateFunction.mean;
                                }
                                // Aliases take the form function-field, e.g. avg on temp becomes
                                // mean("temp") AS "mean-temp". The mean substitution stays in
                                // effect for the remaining fields of this pass.
                                String aggregateEntry = aggregateFunction + "-" + escapeCharacters(field);
                                getAggregateQueryWithColumnName(searchFilter, aggregateFunction, aggregateQueryBuilder, field, aggregateEntry);
                            } else if(StringUtils.isBlank(dataType) && aggregateFunction == AggregateFunction.count){
                                String aggregateEntry = aggregateFunction.toString() + "-" + escapeCharacters(field);
                                getAggregateQueryWithColumnName(searchFilter, aggregateFunction, aggregateQueryBuilder, field, aggregateEntry);
                            }
                        }
                    }
                }
            }
        }

        if (!aggregateQueryBuilder.isEmpty()) {
            // Drops the trailing comma that every appended aggregate carries.
            aggregateQueryBuilder.deleteCharAt(aggregateQueryBuilder.length() - 1);
            // countQuery is a template: every "dsName" becomes the measurement and every
            // "function" becomes the comma-separated select list.
            String updatedQuery = countQuery.replace("dsName", getTypeAsString(List.of(type)));
            updatedQuery = updatedQuery.replace("function", aggregateQueryBuilder.toString());

            queryList.add(updatedQuery);
        }
    }

    private void getAggregateQueryWithColumnName(@NotNull EventHistoryFilterDTO searchFilter, @NotNull AggregateFunction aggregateFunction, @NotNull StringBuilder sb, String name, String aggregateEntry) {
        // top and bottom take N from dataSize, e.g. top("temp",5) AS "top-temp". percentile takes
        // nthPercentile, e.g. percentile("temp",95) AS "percentile-temp". Each entry ends with a
        // comma.
        if (aggregateFunction == AggregateFunction.top || aggregateFunction == AggregateFunction.bottom) {
            sb.append(aggregateFunction)
                    .append("(\"").append(escapeCharacters(name)).append("\"")
                    .append(",")
                    .append(searchFilter.getDataSize())
                    .append(")").append(" AS ").append("\"").append(aggregateEntry).append("\",");
        } else if (aggregateFunction == AggregateFunction.percentile) {
            sb.append(aggregateFunction)
                    .append("(\"").append(escapeCharacters(name)).append("\"")
                    .append(",")
                    .append(searchFilter.getNthPercentile())
                    .append(")").append(" AS ").append("\"").append(aggregateEntry).append("\",");
        } else {
            sb.append(aggregateFunction).append("(\"").append(escapeCharacters(name)).append("\")").append(" AS ").append("\"").append(aggregateEntry).append("\",");
        }
    }

    private boolean isApplicableAggregateFunction(@NotNull AggregateFunction aggregateFunction, String fieldType) {
        // String fields accept only count, distinct, mode, first and last. Any other non-blank
        // type accepts every function, and a blank type accepts none.
        if ("string".equalsIgnoreCase(fieldType)) {
            return aggregateFunction == AggregateFunction.count || aggregateFunction == AggregateFunction.distinct
                    || aggregateFunction == AggregateFunction.mode || aggregateFunction == AggregateFunction.first || aggregateFunction == AggregateFunction.last;
        } else {
            return StringUtils.isNotBlank(fieldType);
        }
    }

    private void buildWhereClause(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery, boolean getRecordsCount,
                                  boolean skipPagination, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, Long totalCount) {
        // Order matters: filter conditions go in first, so that subtype clauses can attach to them
        // with AND. The time range follows.
        if (StringUtils.isNotBlank(searchFilter.getFilter())) {
            processFilterByValueConditions(searchFilter, selectQuery);
        }
        appendConditionForSubtypes(searchFilter, selectQuery);
        if (StringUtils.isNotBlank(searchFilter.getStartDate()) && StringUtils.isNotBlank(searchFilter.getEndDate())) {
            // Equal start and end give only a lower bound, so everything from that instant onward
            // matches.
            if (searchFilter.getStartDate().equals(searchFilter.getEndDate())) {
                selectQuery.where(BuiltQuery.QueryBuilder.gte("time", searchFilter.getStartDate()));
            } else {
                selectQuery.where(BuiltQuery.QueryBuilder.gte("time", searchFilter.getStartDate())).and(BuiltQuery.QueryBuilder.lte("time", searchFilter.getEndDate()));
            }
        }
        // Pagination limits apply only to pivoted record queries, not to counts or downloads. A
        // download without a full date range is capped at the last N records instead.
        if (searchFilter.isPivoting() && !getRecordsCount && !searchFilter.isDownload()) {
            addRecordLimitToQuery(searchFilter, selectQuery, skipPagination, limitDetails, offsetDetails, totalCount);
        } else if (searchFilter.isDownload() && searchFilter.getLast() != null && (StringUtils.isBlank(searchFilter.getStartDate()) ||
                StringUtils.isBlank(searchFilter.getEndDate()))) {
            selectQuery.where().limit(searchFilter.getLast().intValue());
        }
        if (searchFilter.isGroupByMonth() || searchFilter.isGroupByYear()) {
            buildGroupMonthAndYearQuery(searchFilter, selectQuery);
        }

        // The tz() clause makes day buckets follow the server's default time zone rather than UTC.
        if (isGroupByDay(searchFilter)) {
            selectQuery.tz(ZoneId.systemDefault().getId());
        }
    }

    private void buildGroupMonthAndYearQuery(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        if (StringUtils.isNotBlank(searchFilter.getStartDate()) && StringUtils.isNotBlank(searchFilter.getEndDate())) {
            // Both bounds are moved into DateTimeUtils.ZONE_ID before year and month are read, so
            // the tag comparison uses that zone.
            ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.parse(DateTimeUtils.getParsedDateTime(searchFilter.getStartDate())), DateTimeUtils.ZONE_ID);
            ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.parse(DateTimeUtils.getParsedDateTime(searchFilter.getEndDate())), DateTimeUtils.ZONE_ID);
            String buckets = StringUtils.isNotBlank(searchFilter.getBucketName()) ? searchFilter.getBucketName() : bucket;
            int startYear = startDate.getYear();
            int endYear = endDate.getYear();
            int startMonth = startDate.getMonthValue();
            int endMonth = endDate.getMonthValue();
            if (searchFilter.isGroupByMonth()) {
                // The same month number on both ends adds only a MONTH match and no YEAR clause,
                // e.g. 2023-03-01 to 2023-03-20 gives MONTH = '3'.
                if (startMonth == endMonth) {
                    Clause clause = BuiltQuery.QueryBuilder.eq("MONTH", escapeCharacters(String.valueOf(startMonth)));
                    selectQuery.where().or(clause);
                } else {
                    Set<String> tags = new TreeSet<>();
                    for (String measurement : searchFilter.getType()) {
                        // The MONTH values come from the tags stored for the measurement, not from
                        // the months inside the date range.
                        tags = getTags(measurement, buckets, "MONTH").stream().collect(Collectors.toSet());
                    }

                    List<Clause> monthClauses = new ArrayList<>();
                    for (String tag : tags) {
                        Clause clause = BuiltQuery.QueryBuilder.eq("MONTH", escapeCharacters(tag));
                        monthClauses.add(clause);
                    }
                    if (ObjectUtils.isNotEmpty(monthClauses)) {
                        // Months are OR-ed inside parentheses and AND-ed onto the rest, so any
                        // listed month matches while the other conditions still apply.
                        List<ConjunctionClause> monthConjunctionClause = getConjunctionClauses("OR", monthClauses);
                        selectQuery.where().and(new NestedClause(monthConjunctionClause));
                    }

                    addYearClause(selectQuery, startYear, endYear, true);
                }
            } else if (searchFilter.isGroupByYear()) {
                addYearClause(selectQuery, startYear, endYear, false);
            }
        }
    }

    private void addYearClause(SelectQueryImpl selectQuery, int startYear, int endYear, boolean groupByMonth) {
        if (isSameYear(startYear, endYear)) {
            selectQuery.where().or(BuiltQuery.QueryBuilder.eq("YEAR", escapeCharacters(String.valueOf(startYear))));
        } else {
            // Only the start and end years are matched. Without month grouping they are OR-ed onto
            // the chain. With month grouping they are nested and AND-ed, so they narrow the month
            // clause.
            if (!groupByMonth) {
                selectQuery.where().or(BuiltQuery.QueryBuilder.eq("YEAR", escapeCharacters(String.valueOf(startYear))))
                        .or(BuiltQuery.QueryBuilder.eq("YEAR", escapeCharacters(String.valueOf(endYear))));
            } else {
                Clause yearStartClause = BuiltQuery.QueryBuilder.eq("YEAR", escapeCharacters(String.valueOf(startYear)));
                Clause yearEndClause = BuiltQuery.QueryBuilder.eq("YEAR", escapeCharacters(String.valueOf(endYear)));

                List<ConjunctionClause> yearConjunctionClause = getConjunctionClauses("OR", (new ArrayList<>(Arrays.asList(yearStartClause, yearEndClause))));
                selectQuery.where().and(new NestedClause(yearConjunctionClause));
            }
        }
    }

    private boolean isSameYear(int startYear, int endYear) {
        return startYear == endYear;
    }

    private void addRecordLimitToQuery(EventHistoryFilterDTO searchFilter, SelectQueryImpl selectQuery,
                                       boolean skipPagination, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, Long totalCount) {
        if (limitDetails != null && !limitDetails.isEmpty()) {
            // With several measurements and no skipPagination, the limit stays at 1. A single
            // measurement takes its limit from limitDetails, and skipPagination uses last.
            int limitCount = 1;
            if (skipPagination) {
                limitCount = searchFilter.getLast().intValue();
            } else if (searchFilter.getType().size() == 1) {
                String measurementName = searchFilter.getType().get(0);

                limitCount = limitDetails.get(measurementName);
            }

            // An offset is applied only for a single measurement with offsetDetails present.
            // Otherwise this branch adds no limit at all.
            if ((searchFilter.getPageNo() != 0 && searchFilter.getLast() == null) || (searchFilter.getTotalDSSize() > 1 && (searchFilter.getPageSize() > totalCount))) {
                if (offsetDetails != null && !offsetDetails.isEmpty() && searchFilter.getType().size() == 1) {
                    selectQuery.where().limit(limitCount, offsetDetails.get(searchFilter.getType().get(0)));
                }
            } else {
                selectQuery.where().limit(limitCount);
            }
        }
    }

    private void appendConditionForSubtypes(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        if (ObjectUtils.isNotEmpty(searchFilter.getSubType())) {
            int subtypeCount = 0;
            for (String subType : searchFilter.getSubType()) {
                Clause clause = BuiltQuery.QueryBuilder.eq("subtype", escapeCharacters(subType));
                // Without a filter, subtypes are OR-ed onto the chain. With a filter, the first
                // subtype is AND-ed onto the filter conditions and the rest are OR-ed after it.
                if (StringUtils.isBlank(searchFilter.getFilter())) {
                    selectQuery.where().or(clause);
                } else {
                    if (searchFilter.getSubType().size() > 1) {
                        if (subtypeCount == 0) {
                            selectQuery.where().and(clause);
                        } else if (subtypeCount >= 1) {
                            selectQuery.where().or(clause);
                        }
                        subtypeCount++;
                    } else {
                        selectQuery.where().and(clause);
                    }

                }
            }
        }
    }

    private void processFilterByValueConditions(EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        // The filter is a JSON string. Only its "logic" object is used; other keys are ignored.
        // Malformed JSON throws from the JSONObject constructor.
        JSONObject filterByValue = new JSONObject(searchFilter.getFilter());

        JSONObject filterJson = filterByValue.has("logic") ? filterByValue.getJSONObject("logic") : null;
        if (ObjectUtils.isNotEmpty(filterJson)) {
            buildNestedConditions(filterJson, selectQuery);
        }
    }

    private void buildNestedConditions(JSONObject filterJson, SelectQueryImpl selectQuery) {
        Iterator<String> keys = filterJson.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Each array-valued key ("and" or "or") decides how its conditions join the query.
            // Non-array values are skipped.
            if (filterJson.get(key) instanceof JSONArray) {
                JSONArray filterArray = filterJson.getJSONArray(key);

                // Check if there are 'or' or 'and' conditions within the array
                boolean groupOperators = containsGroupOperators(filterArray);

                if (groupOperators) {
                    buildFieldConditions(filterArray, selectQuery, key);
                } else {
                    buildIndividualConditions(filterArray, key, selectQuery);
                }
            }
        }
    }

  private boolean containsGroupOperators(@NotNull JSONArray filterArray) {
    for (int i = 0; i < filterArray.length(); i++) {
      // Every array element must be a JSON object, or getJSONObject throws.
      JSONObject item = filterArray.getJSONObject(i);
      if (item.has("or") || item.has("and")) {
        return true;
      }
    }
    return false;
  }

  private void buildIndividualConditions(JSONArray filterArray, String key, SelectQueryImpl selectQuery) {
    for (int i = 0; i < filterArray.length(); i++) {
      JSONObject filter = filterArray.getJSONObject(i);
      for (String operator : filter.keySet()) {
        String fieldName;
        Object value;
        try {
          // Each condition has the shape {"op": [{"var": "field"}, value]}. The field name is
          // escaped and double-quoted.
          JSONArray json = filter.getJSONArray(operator);
          fieldName = "\"" + escapeCharacters(json.getJSONObject(0).getString("var")) + "\"";
          value = json.get(1);
        } catch (Exception e) {
          LOG.error("Exception occurred while building query conditions: {}", e.getMessage(), e);
          throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
        }
        handleConditions(selectQuery, operator, key, fieldName, value);
      }
    }
  }

  private void buildFieldConditions(JSONArray filterArray, SelectQueryImpl selectQuery, String key) {
    for (int i = 0; i < filterArray.length(); i++) {
      JSONObject filter = filterArray.getJSONObject(i);
      for (String operator : filter.keySet()) {

        List<Clause> fieldNameValues = new ArrayList<>();
        List<ConjunctionClause> conjunctionClauses = new ArrayList<>();

        // A group becomes a parenthesized clause whose members are joined by the group's own
        // operator. That clause is then attached to the query with the outer key.
        if ("or".equals(operator) || "and".equals(operator)) {
          // Build nested conditions for "or" and "and" groups
          fieldNameValues.addAll(getClauses(operator, filter));
          conjunctionClauses.addAll(getConjunctionClauses(operator, fieldNameValues));

          if ("and".equals(key)) {
            selectQuery.where().and(new NestedClause(conjunctionClauses));
          } else {
            selectQuery.where().or(new NestedClause(conjunctionClauses));
          }
        } else {
          // Handle non-group operators
          addWhereClauseToQuery(selectQuery, key, filter);
        }
      }
    }
  }

  @NotNull
  private List<Clause> getClauses(String operator, @NotNull JSONObject filter) {
    List<Clause> fieldNameValues = new ArrayList<>();
    JSONArray jsonArray = filter.getJSONArray(operator);
    for (int j = 0; j < jsonArray.length(); j++) {
      JSONObject filter1 = jsonArray.getJSONObject(j);
      for (String operator1 : filter1.keySet()) {
        // This lookup sits outside the try, so a non-array value here throws instead of being
        // skipped.
        JSONArray json = filter1.getJSONArray(operator1);
        try {
          String fieldName = "\"" + escapeCharacters(json.getJSONObject(0).getString("var")) + "\"";
          Object value = json.get(1);
          // Build the clause
          buildClause(fieldNameValues, operator1, fieldName, value);
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
        }
      }
    }
    return fieldNameValues;
  }

}
