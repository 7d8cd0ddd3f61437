package com.galrivio.bip.components.el.repository;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxQLQueryApi;
import com.influxdb.client.QueryApi;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryDTO;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.querybuilder.BuiltQuery;
import org.influxdb.querybuilder.SelectQueryImpl;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Builds and runs InfluxDB history queries and turns the results into event and pivot records.
 */
@Repository
public class EventLoggingRepository implements IEventLogging {

  /**
   * The constant LOG.
   */
  public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

  /**
   * The Bip influx db client service.
   */
  @Autowired
  InfluxDBClientService bipInfluxDBClientService;

  /**
   * The default bucket, used when the search filter names none.
   */
  @Value("${influxdb.bucket:events}")
  private String bucket;

  /**
   * The prepare history dto.
   *
   * @param searchFilter the search filter
   * @param eventDto     the event dto
   * @param historyDTO   the history dto
   * @param data         the data
   * @param totalRows    the total rows
   */
  private void prepareHistoryDto(
          EventHistoryFilterDTO searchFilter,
          List<EventDTO> eventDto,
          HistoryDTO historyDTO,
          List<HistoryDTO> data,
          Long totalRows) {
    // Work out the last page number and the number of records on the last page

    int lastPageNo = 0;
    int lastPageRecord = 0;
    // The page count and remainder come from integer division. 25 rows with page size 10 give last
    // page 2 holding 5 rows. A null page size fails here unless the filter is a download.
    if (!searchFilter.isDownload() && totalRows != null) {
      lastPageNo =
              totalRows.intValue() / searchFilter.getPageSize().intValue(); // last page no
      lastPageRecord = totalRows.intValue() % searchFilter.getPageSize().intValue();
    }

    if (ObjectUtils.isNotEmpty(eventDto)) {
      // This branch only applies to the last page of a paged, non-"last" query over more than one
      // data source, and only when fewer rows remain than were fetched.
      if (!searchFilter.isDownload()
              && searchFilter.getLast() == null
              && searchFilter.getPageNo().intValue() == lastPageNo
              && lastPageRecord < eventDto.size()
              && searchFilter.getTotalDSSize() > 1) {
        // The window starts at pageSize * pageNo and takes only the remainder of the last page.
        // For 25 rows, page size 10 and page 2, that is indices 20 to 25.
        int startIndex = searchFilter.getPageSize().intValue() * searchFilter.getPageNo().intValue();
        int endIndex = startIndex + lastPageRecord;
        if (isGroupByTag(searchFilter)
                && searchFilter.getGroupBy().size() == 1
                && eventDto.size() > endIndex) {
          // A group-by on a single tag keeps every fetched event rather than cutting the last-page
          // window.
          historyDTO.setEvents(eventDto);
        } else if (eventDto.size() > endIndex) {
          historyDTO.setEvents(eventDto.subList(startIndex, endIndex));
        } else {
          historyDTO.setEvents(eventDto);
        }
      } else if (searchFilter.getPageSize() != null
              && eventDto.size() > searchFilter.getPageSize().intValue()) {
        // All other pages are cut to at most one page from the start of the list.
        historyDTO.setEvents(eventDto.subList(0, searchFilter.getPageSize()));
      } else {
        historyDTO.setEvents(eventDto);
      }

      // This will check and set the totalRows
      if (totalRows != null) {
        // When "last" is set with aggregate functions and no group-by, the smaller of fetched size
        // and totalRows is reported. In every other case the larger one is reported.
        if (searchFilter.getLast() != null
                && !searchFilter.getFunctions().isEmpty()
                && searchFilter.getGroupBy().isEmpty()) {
          historyDTO.setTotalRows(
                  eventDto.size() < totalRows
                          ? (long) eventDto.size()
                          : totalRows.longValue());
        } else {
          historyDTO.setTotalRows(
                  eventDto.size() > totalRows
                          ? (long) eventDto.size()
                          : totalRows.longValue());
        }
      }
      data.add(historyDTO);
    } else {
      // empty the events
      historyDTO.setEvents(new ArrayList<>());
      // An empty result always reports zero rows, whatever totalRows was.
      historyDTO.setTotalRows(0L);
      data.add(historyDTO);
    }
  }

  /**
   * The get tabular history for page no.
   *
   * @param searchFilter the search filter
   * @param eventDto     the event dto
   * @return the list
   */
  private List<EventDTO> getTabularHistoryForPageNo(
          EventHistoryFilterDTO searchFilter, List<EventDTO> eventDto) {
    // "last" caps the list. Otherwise a subList view over the whole list is taken. Both are views
    // backed by the original list.
    if (searchFilter.getLast() != null && eventDto.size() > searchFilter.getLast().intValue()) {
      eventDto = eventDto.subList(0, searchFilter.getLast().intValue());
    } else {
      eventDto = eventDto.subList(0, eventDto.size());
    }
    if (!searchFilter.isDownload()) {
      // this condition means the size of downloaded Data is not more than the defined page size
      // and last value so
      // no need to process the sublist again
      if ((eventDto.size() <= searchFilter.getPageSize().intValue()
              && searchFilter.getLast() != null)
              && (eventDto.size() <= searchFilter.getLast())) {
        // Data that fits within both the page size and "last" is returned as is, without paging.
        return eventDto;
      }

      if (searchFilter.getPageNo().intValue() == 0
              && eventDto.size() > searchFilter.getPageSize().intValue()) {
        eventDto = eventDto.subList(0, searchFilter.getPageSize());
      } else {
        // Else case is added for pagination
        if (searchFilter.getLast() != null
                && searchFilter.getPageNo().intValue() > 0
                && eventDto.size() > searchFilter.getPageSize().intValue()) {
          if (searchFilter.getLast().intValue() > eventDto.size()) {
            // The end index is the smaller of "last" and the list size, so subList does not go
            // past the data.
            eventDto = getDataByOffsetForTabular(searchFilter, eventDto, eventDto.size());
          } else {
            eventDto =
                    getDataByOffsetForTabular(
                            searchFilter, eventDto, searchFilter.getLast().intValue());
          }
        } else {
          if (searchFilter.getPageNo().intValue() > 0
                  && eventDto.size() > searchFilter.getPageSize().intValue()) {
            eventDto = getDataByOffsetForTabular(searchFilter, eventDto, eventDto.size());
          }
        }
      }
    }
    return eventDto;
  }

  /**
   * Get data by offset for tabular list.
   *
   * @param searchFilter   the search filter
   * @param eventDto       the event dto
   * @param lastPageRecord the last page record
   * @return the list
   */
  private static List<EventDTO> getDataByOffsetForTabular(
          EventHistoryFilterDTO searchFilter, List<EventDTO> eventDto, int lastPageRecord) {
    int fromIndex = getOffset(searchFilter);
    // subList throws IndexOutOfBoundsException when the offset is larger than the end index.
    eventDto = eventDto.subList(fromIndex, lastPageRecord);
    // If the remaining records after the offset are more than the page size,
    // keep only one page of them
    if (eventDto.size() > searchFilter.getPageSize().intValue()) {
      // The remaining records are trimmed to at most one page.
      eventDto = eventDto.subList(0, searchFilter.getPageSize());
    }
    return eventDto;
  }

  /**
   * The get events not grouped by value.
   *
   * @param searchFilter   the search filter
   * @param totalRowsAndLimit the count
   * @param data           the data
   */
  private void getEventsNotGroupedByValue(
          EventHistoryFilterDTO searchFilter,
          Map<String, Long> totalRowsAndLimit,
          List<HistoryDTO> data) {
    List<InfluxQLQueryResult> resultList = new ArrayList<>();
    StringBuilder stringQueryBuilder = new StringBuilder();
    List<String> influxQueryList = new ArrayList<>();
    if (searchFilter.isRunQueryByField()) {
      SelectQueryImpl selectQuery =
              BuiltQuery.QueryBuilder.select("function")
                      .from(searchFilter.getBucketName(), "tableName");
      buildWhereClause(searchFilter, selectQuery, false, false, null, null, null);
      String query = selectQuery.buildQueryString().toString();
      List<String> queryList = new ArrayList<>();
      createAggregateQuery(searchFilter, query, queryList);
      createQueryForEachMeasurement(searchFilter, queryList, influxQueryList);
      if (!influxQueryList.isEmpty()) {
        stringQueryBuilder.append(String.join(";", influxQueryList));
      }
    } else {
      prepareSearchFilterForAggregateQuery(searchFilter, totalRowsAndLimit, null);
      // totalDSSize is set to the number of types before cloning. The paging logic in
      // getInfluxQLQuery and prepareHistoryDto depends on it.
      searchFilter.setTotalDSSize(searchFilter.getType().size());
      // query based on datasources
      EventHistoryFilterDTO searchFilterClone = searchFilter.clone();
      // One clone is reused for every type. Each pass overwrites its type and possibly its names
      // before building that type's query.
      for (String type : searchFilter.getType()) {
        searchFilterClone.setType(List.of(type));
        filterFields(searchFilter, type, searchFilterClone);
        // Every per-type query ends with ";" so the whole batch is sent as one multi-statement
        // InfluxQL request.
        stringQueryBuilder
                .append(
                        getInfluxQLQuery(searchFilterClone, totalRowsAndLimit, false))
                .append(";");
      }
    }
    String influxQLQuery = stringQueryBuilder.toString();
    if (StringUtils.isNotBlank(influxQLQuery)) {
      // A wildcard query with named fields is run once per field instead of as one request.
      if (ObjectUtils.isNotEmpty(searchFilter.getName())
              && influxQLQuery.contains("*")) {
        getQueryResultByField(searchFilter, influxQLQuery, resultList);
      } else {
        // A blank bucket name falls back to the configured default bucket.
        String bucketName =
                StringUtils.isBlank(searchFilter.getBucketName())
                        ? bucket
                        : searchFilter.getBucketName();
        // A client is opened for each search and closed by try-with-resources, including on
        // failure.
        try (InfluxDBClient client =
                     bipInfluxDBClientService.getInfluxClient(bucketName)) {
          InfluxQLQueryResult result =
                  client
                          .getInfluxQLQueryApi()
                          .query(new InfluxQLQuery(influxQLQuery, bucketName));
          // Null query results are skipped, so resultList may stay empty and no data is added.
          if (result != null) {
            resultList.add(result);
          }
        } catch (Exception e) {
          LOG.error("Exception occurred while executing query: {}", e.getMessage(), e);
          throw new HistorianRuntimeException(
                  "Unable to perform a search in Historian.", e);
        }
      }
      if (ObjectUtils.isNotEmpty(resultList)) {
        Long totalCount;
        // Aggregates without a group-by count the fetched data fields, not the stored rows.
        if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())
                && ObjectUtils.isEmpty(searchFilter.getGroupBy())) {
          // if not group by result then set the count to fetched tables and not the total rows
          totalCount = totalRowsAndLimit.get("dataFields");
        } else {
          totalCount = totalRowsAndLimit.get("totalRows");
        }
        processResultData(resultList, searchFilter, totalCount, data);
      }
    }
  }

  /**
   * The filter fields.
   *
   * @param searchFilter      the search filter
   * @param type              the type
   * @param searchFilterClone the search filter clone
   */
  private void filterFields(
          EventHistoryFilterDTO searchFilter,
          String type,
          EventHistoryFilterDTO searchFilterClone) {
    // A type missing from the field data types map causes a NullPointerException here.
    if (ObjectUtils.isNotEmpty(searchFilter.getFieldDataTypes().get(type).keySet())) {
      List<String> fieldNames =
              searchFilter.getFieldDataTypes().get(type).keySet().stream()
                      .collect(Collectors.toList());
      if (fieldNames != null && !fieldNames.isEmpty()) {
        // Only requested names that exist for this type are kept, in the order of the type's field
        // map.
        fieldNames.retainAll(searchFilter.getName());
        if (!fieldNames.isEmpty()) {
          // If none of the requested names belong to this type, the clone keeps the names it
          // already had.
          searchFilterClone.setName(fieldNames);
        }
      }
    }
  }

  /**
   * The get query result by field.
   *
   * @param searchFilter  the search filter
   * @param influxQLQuery the influx ql query
   * @param resultList    the result list
   */
  private void getQueryResultByField(
          EventHistoryFilterDTO searchFilter,
          String influxQLQuery,
          List<InfluxQLQueryResult> resultList) {
    try (InfluxDBClient client =
                 bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
      InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
      // The loop walks a copy of the names, so the filter's own list is not iterated directly.
      List<String> fieldNames = new ArrayList<>(searchFilter.getName());
      for (String fieldName : fieldNames) {
        // String.replace swaps every "*" in the query. Each run therefore selects only the quoted,
        // escaped field plus subtype.
        String updatedQuery =
                influxQLQuery.replace("*", "\"" + escapeCharacters(fieldName) + "\",subtype");
        InfluxQLQueryResult result =
                influxQLQueryApi.query(
                        new InfluxQLQuery(
                                updatedQuery,
                                StringUtils.isBlank(searchFilter.getBucketName())
                                        ? bucket
                                        : searchFilter.getBucketName()));
        if (result != null) {
          resultList.add(result);
        }
      }
    } catch (Exception e) {
      LOG.error(
              "Exception occurred while getting query result by field: {}", e.getMessage(), e);
      throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
    }
  }

  /**
   * The get events grouped by value.
   *
   * @param searchFilter the search filter
   * @return a list
   */
  @NotNull
  private List<EventDTO> getEventsGroupedByValue(EventHistoryFilterDTO searchFilter) {
    try (InfluxDBClient client =
                 bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {

      String fluxQuery = getFluxQueryForGroupByValue(searchFilter);

      QueryApi queryApi = client.getQueryApi();
      List<FluxTable> tables = queryApi.query(fluxQuery);

      return processFluxQueryResultsForTabular(tables, searchFilter);
    } catch (HistorianRuntimeException hre) {
      LOG.error(hre.getMessage(), hre);
      throw hre;
    } catch (Exception e) {
      LOG.error("Exception occurred while getting events grouped by value: {}", e.getMessage(), e);
      throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
    }
  }

  /**
   * Gets pivot history grouped by value.
   *
   * @param searchFilter the search filter
   * @return pivot history grouped by value
   */
  @NotNull
  private List<PivotHistoryDTO> getPivotHistoryGroupedByValue(EventHistoryFilterDTO searchFilter) {
    try (InfluxDBClient client =
                 bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {

      String fluxQuery = getFluxQueryForGroupByValue(searchFilter);

      QueryApi queryApi = client.getQueryApi();
      List<FluxTable> tables = queryApi.query(fluxQuery);

      return processFluxQueryResultsForPivot(tables, searchFilter);
    } catch (HistorianRuntimeException hre) {
      LOG.error(hre.getMessage(), hre);
      throw hre;
    } catch (Exception e) {
      LOG.error(
              "Exception occurred while getting pivot history grouped by value: {}",
              e.getMessage(),
              e);
      throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
    }
  }

  /**
   * The get InfluxQLQuery.
   *
   * @param searchFilter      the search filter
   * @param totalRowsAndLimit the count
   * @param skipPagination    the set true for export
   * @return the InfluxQLQuery
   */
  private String getInfluxQLQuery(
          EventHistoryFilterDTO searchFilter, Map<String, Long> totalRowsAndLimit, boolean skipPagination) {
    SelectQueryImpl selectQuery =
            queryBuilderForQueryQL(searchFilter, skipPagination, null, null, null);
    List<String> queryList = new ArrayList<>();
    String query = "";
    // Paging limits apply only to non-download searches whose counts include data fields.
    if (!searchFilter.isDownload() && totalRowsAndLimit.get("dataFields") != null) {
      int lastPageNo =
              totalRowsAndLimit.get("totalRows").intValue()
                      / searchFilter.getPageSize().intValue(); // last page no
      int lastPageRecord =
              totalRowsAndLimit.get("totalRows").intValue()
                      % searchFilter.getPageSize().intValue();

      int limit;
      if (searchFilter.getLast() != null) {
        if (skipPagination) {
          // for export filter get the last value
          limit = searchFilter.getLast().intValue();
        } else if (searchFilter.getLast() > searchFilter.getPageSize().intValue()) {
          // Case: if the page size is 10 And last 12 then we need to get first page 10
          // records as 12
          // now comes the next page and start value is 10
          limit = searchFilter.getLast(); // last value
          // When "last" is larger than a page, the limit is cut to what is left after the earlier
          // pages. With 12 total rows, page size 10 and page 1, that is 12 - 10 = 2 rows.
          int remainingRecords = 0;
          if (ObjectUtils.isNotEmpty(totalRowsAndLimit)) {
            remainingRecords =
                    (int)
                            (totalRowsAndLimit.get("totalRows").longValue()
                                    - (searchFilter.getPageNo() * searchFilter.getPageSize()));
          }
          if (limit > remainingRecords) {
            limit = remainingRecords;
          }

        } else {
          limit = searchFilter.getLast().intValue();
        }
      } else {
        // With no "last", each series gets an equal share of the page, rounded up so the page is
        // filled: a page size of 10 with 3 data fields gives 10 / 3 = 3, leaving 1 over, so the
        // limit becomes 4. A data-field count of 0 is treated as 1 so the division cannot fail.
        limit =
                searchFilter.getPageSize()
                        / (totalRowsAndLimit.get("dataFields").intValue() == 0
                        ? 1
                        : totalRowsAndLimit.get("dataFields").intValue());
        if (totalRowsAndLimit.get("dataFields") != null) {
          int offset =
                  searchFilter.getPageSize()
                          - (limit * totalRowsAndLimit.get("dataFields").intValue());
          if (offset > 0) {
            limit++;
          }
        }
      }
      if (searchFilter.getPageNo().intValue() == 0) {
        if (limit == 0) {
          // The page number is 0 in this branch, so the remaining records equal totalRows.
          int remainingRecords =
                  (int)
                          (totalRowsAndLimit.get("totalRows").longValue()
                                  - searchFilter.getPageNo()
                                  * searchFilter.getPageSize());
          if (remainingRecords > searchFilter.getPageSize()) {
            // On page 0 with a zero limit, more rows than one page turns the limit into a page
            // count, so 25 rows with page size 10 give a limit of 2.
            remainingRecords = remainingRecords / searchFilter.getPageSize();
            selectQuery.where().limit(remainingRecords);
          } else {
            selectQuery.where().limit(remainingRecords);
          }
        } else {
          selectQuery.where().limit(limit);
        }
      } else {
        // Else case the page no is greater than  zero
        if (searchFilter.getLast() != null) {
          selectQuery.where().limit(searchFilter.getLast());
        } else if (searchFilter.getPageNo().intValue() != lastPageNo) {
          // On a page that is not the last, the offset is the per-series limit times the page
          // number (limit 4 on page 2 skips 8 points). SLIMIT 1 keeps only one series in the
          // result.
          selectQuery
                  .where()
                  .limit(limit, (long) limit * searchFilter.getPageNo())
                  .sLimit(1);
        } else if (searchFilter.getTotalDSSize() > 1) {
          // if last page is less than the total values of group by size then we need to limit the
          // lastPageRecord Divide by size
          int lastPageLimit = lastPageRecord / totalRowsAndLimit.get("dataFields").intValue();
          // On the last page with several data sources, the last-page remainder is split across
          // the data fields, raised to at least 1, and the data-field count is added. For example,
          // a remainder of 5 with 3 data fields gives 5 / 3 = 1, and the limit is 1 + 3 = 4.
          selectQuery
                  .where()
                  .limit(
                          (lastPageLimit == 0 ? 1 : lastPageLimit)
                                  + totalRowsAndLimit.get("dataFields").intValue(),
                          (long) limit * searchFilter.getPageNo())
                  .sLimit(1);
        } else {
          selectQuery
                  .where()
                  .limit(lastPageRecord, (long) limit * searchFilter.getPageNo())
                  .sLimit(1);
        }
      }
    }
    // With aggregate functions the select is rewritten, and multiple aggregate parts are joined
    // with ",". An empty aggregate list returns "".
    if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())) {
      buildAggregateQuery(searchFilter, selectQuery.buildQueryString().toString(), queryList);
      if (!queryList.isEmpty()) {
        query = String.join(",", queryList);
      }
    } else {
      query = selectQuery.buildQueryString().toString();
    }
    return query;
  }

  /**
   * Process flux query results for the tabular data.
   *
   * @param tables       The flux tables containing query results.
   * @param searchFilter The search filter DTO.
   * @return List of event DTOs.
   */
  @NotNull
  private List<EventDTO> processFluxQueryResultsForTabular(
          List<FluxTable> tables, EventHistoryFilterDTO searchFilter) {
    List<EventDTO> eventDto = new ArrayList<>();
    // A single date map is shared by every record in the result.
    Map<String, LocalDateTime> dateMap = new HashMap<>();
    for (FluxTable fluxTable : tables) {
      for (FluxRecord fluxRecord : fluxTable.getRecords()) {
        Map<String, Object> values = new HashMap<>(fluxRecord.getValues());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
          String field = entry.getKey();
          Object valueCount = entry.getValue();
          // Fixed Flux columns are skipped. Only columns whose name matches a requested field
          // become events.
          if (!"result".equals(field)
                  && !"table".equals(field)
                  && !"_measurement".equals(field)
                  && !"_value".equals(field)
                  && !"subtype".equals(field)) {
            for (String fieldName : searchFilter.getName()) {
              if (fieldName.equals(field)) {
                EventDTO eventDTO = new EventDTO();
                if (searchFilter.isGroupByTime()) {
                  LocalDateTime localDateTime = getTimeForGroupValueAndTime(fluxRecord, dateMap);
                  if (localDateTime != null) {
                    // The "T" separator of the ISO date is replaced by a space for display.
                    eventDTO.setDate(
                            extractDateTime(searchFilter, localDateTime).replace("T", " "));
                  }
                }
                eventDTO.setType(fluxRecord.getMeasurement());
                eventDTO.setAttributeName(field);
                eventDTO.setValue(fluxRecord.getValue());
                // The column value is read as the count. A null or non-numeric value throws
                // NumberFormatException.
                eventDTO.setCount(Long.parseLong(String.valueOf(valueCount)));
                if (ObjectUtils.isNotEmpty(fluxRecord.getValueByKey("subtype"))) {
                  eventDTO.setSubtype(
                          String.valueOf(fluxRecord.getValueByKey("subtype")));
                }
                eventDto.add(eventDTO);
                // The break makes one event per column even if the field name is requested more
                // than once.
                break;
              }
            }
          }
        }
      }
    }
    return eventDto;
  }

  /**
   * The process flux query results for pivot data.
   *
   * @param tables       the tables
   * @param searchFilter the search filter
   * @return pivot history row
   */
  @NotNull
  private List<PivotHistoryDTO> processFluxQueryResultsForPivot(
          List<FluxTable> tables, EventHistoryFilterDTO searchFilter) {
    List<PivotHistoryDTO> pivotHistoryRow = new ArrayList<>();
    Map<String, LocalDateTime> dateMap = new HashMap<>();

    for (FluxTable fluxTable : tables) {
      for (FluxRecord fluxRecord : fluxTable.getRecords()) {
        // A LinkedHashMap keeps the keys in insertion order: measurement, field, then field
        // "(count)".
        Map<String, Object> pivotValues = new LinkedHashMap<>();
        // Get the event time from the time bucket
        LocalDateTime timeForGroupValueAndTime = getTimeForGroupValueAndTime(fluxRecord, dateMap);
        //  assign the value if localDateTime is null
        String dateString =
                timeForGroupValueAndTime == null
                        ? StringUtils.EMPTY
                        : timeForGroupValueAndTime.toString();
        boolean containsField = false;
        String measurement = fluxRecord.getMeasurement();
        Object value = fluxRecord.getValue();
        Object subtype = fluxRecord.getValueByKey("subtype");
        Map<String, Object> values = new HashMap<>(fluxRecord.getValues());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
          String field = entry.getKey();
          Object valueCount = entry.getValue();
          // Pivot rows also drop the window bounds and stopTime, which the tabular view does not
          // filter out.
          if (!"result".equals(field)
                  && !"table".equals(field)
                  && !"_measurement".equals(field)
                  && !"_value".equals(field)
                  && !"subtype".equals(field)
                  && !"_start".equals(field)
                  && !"_stop".equals(field)
                  && !"stopTime".equals(field)) {
            // Existing rows are searched in order, and the column is merged into the first row
            // that fieldNotPresentInMap accepts.
            for (PivotHistoryDTO pivotHistoryDTO1 : pivotHistoryRow) {
              // The row's key values are copied, updated and set back, so the row's previous map
              // object is not changed in place.
              Map<String, Object> keyValues = new HashMap<>();
              if (pivotHistoryDTO1.getKeyValues() != null) {
                keyValues.putAll(pivotHistoryDTO1.getKeyValues());
              }
              if (fieldNotPresentInMap(
                      measurement,
                      field,
                      value,
                      pivotHistoryDTO1,
                      keyValues,
                      timeForGroupValueAndTime,
                      subtype, searchFilter)) {
                containsField = setKeyValues(field, value, valueCount, measurement, keyValues);
                pivotHistoryDTO1.setKeyValues(keyValues);
                break;
              }
            }

            // A column that joined no existing row starts a new pivot row.
            if (!containsField) {
              PivotHistoryDTO pivotHistoryDTO = new PivotHistoryDTO();
              setEventAndDateTime(timeForGroupValueAndTime, dateString, pivotHistoryDTO, searchFilter);
              populatePivotDataForGroupByValue(
                      pivotHistoryRow,
                      pivotHistoryDTO,
                      pivotValues,
                      field,
                      valueCount,
                      measurement,
                      subtype,
                      value);
            }
          }
        }
      }
    }
    return pivotHistoryRow;
  }

  private void setEventAndDateTime(LocalDateTime timeForGroupValueAndTime, String dateString, PivotHistoryDTO pivotHistoryDTO, EventHistoryFilterDTO searchFilter) {
    // Without a group time the row keeps no event time and no formatted date.
    if (timeForGroupValueAndTime != null) {
      pivotHistoryDTO.setEventTime(timeForGroupValueAndTime);
      pivotHistoryDTO.setDateTime(extractDateTime(searchFilter, timeForGroupValueAndTime, dateString).replace("T", " "));
    }
  }

  /**
   * The populate pivot data for group by value.
   *
   * @param pivotHistoryRow the pivot history row
   * @param pivotHistoryDTO the pivot history dto
   * @param pivotValues     the pivot values
   * @param field           the field
   * @param valueCount      the value count
   * @param measurement     the measurement
   * @param subtype         the subtype
   * @param value           the value
   * @return pivot history row
   */
  private List<PivotHistoryDTO> populatePivotDataForGroupByValue(
          List<PivotHistoryDTO> pivotHistoryRow,
          PivotHistoryDTO pivotHistoryDTO,
          Map<String, Object> pivotValues,
          String field,
          Object valueCount,
          String measurement,
          Object subtype,
          Object value) {
    pivotValues.put("measurement", measurement);
    pivotValues.put(field, value);
    pivotValues.put(field + "(count)", valueCount);
    if (ObjectUtils.isNotEmpty(subtype)) {
      pivotHistoryDTO.setTag(subtype.toString());
    }
    pivotHistoryDTO.setDsName(measurement);
    pivotHistoryDTO.setKeyValues(pivotValues);
    pivotHistoryRow.add(pivotHistoryDTO);
    return pivotHistoryRow;
  }
}
