/*
 * Reads pages of event-log rows over plain JDBC, using SQL text built by the query-builder
 * service, and maps each row to an ApELEvent. Type, subtype, attribute name, old and current
 * value, reference and log level are stored as ids and turned into strings through lookup maps
 * held by the query builder. Each thread keeps its own connection and total-row count. getEventLog
 * runs the page query, then a count query, stores the total and closes the connection, which the
 * next call reopens.
 */
package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.configuration.IApELDatabaseConfiguration;
import com.galrivio.bip.components.el.constants.ApELLogLevel;
import com.galrivio.bip.components.el.constants.ApELQueryBuilderConstants;
import com.galrivio.bip.components.el.objects.ApELEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * DependsOn makes Spring create the elDataSource bean before this service.
 */
@Service
@DependsOn("elDataSource")
public class ApELEventLogService implements IApELEventLogService {

    
    public final Logger logger = LoggerFactory.getLogger(ApELEventLogService.class);
    @Autowired
    private IApELDatabaseConfiguration databaseConfiguration;

    @Autowired
    private IApELQueryBuilderService queryBuilder;

    // Each calling thread has its own total and connection, so calls at the same time don't
    // overwrite or close each other's.
    final ThreadLocal<Integer> rowNumber = ThreadLocal.withInitial(() -> 0);

    final ThreadLocal<Connection> con = new ThreadLocal<>();

    /**
     * Fixed pool of five threads that the JDBC driver uses to enforce network timeouts, shared by
     * every connection this service opens.
     */
    private final Executor networkTimeoutExecutor = Executors.newFixedThreadPool(5);
    
    /**
     * Opens a fresh connection for the calling thread only. At startup this runs once, on the
     * thread that builds the bean, so other threads start without a connection and open one in
     * getEventLog. If getConnection throws, the error is logged and the thread keeps its previous
     * connection value.
     */
    @PostConstruct
    @Override
    public void resetConnection(){
        try {
            con.set(DriverManager.getConnection(
                databaseConfiguration.getUrl(),
                databaseConfiguration.getUsername(),
                databaseConfiguration.getPassword()));

                // A socket read that waits longer than 5000 ms fails with an SQLException instead
                // of blocking the thread.
                con.get().setNetworkTimeout(
                    networkTimeoutExecutor,
                    5000); // milliseconds 
        } catch (SQLException ex) {
            messageLogger(ApELQueryBuilderConstants.GET_EVENT_LOG_ERROR_MESSAGE, ex);
        }
    }

    @Override
    public List<ApELEvent> getEventLog(List<String> eventType, String eventTypeInfo, List<String> eventSubtype, String eventSubtypeInfo, List<String> actionType, String actionTypeInfo, String user, String startTime, String endTime, List<String> referenceId, String logLevel, String sortBy, Sort.Direction sortDirection, Long pageNumber, Long pageSize) throws SQLNonTransientConnectionException  {
        // Cleared first so a failed call does not leave an earlier call's total for getRows on
        // this thread.
        rowNumber.set(0);

        List<ApELEvent> returnedEvents = new ArrayList<ApELEvent>();

        try {
            // A connection closed at the end of the previous call is reopened here; a failed
            // status check is only logged.
            if (con.get() == null || con.get().isClosed()){
                resetConnection();
            }
        } catch (SQLException e) {
            logger.error("Error checking EventLogPublishing connection status;");
        }

        try {
            
            Statement st = con.get().createStatement();
            String query = queryBuilder.buildQueryFromPartialStrings(eventType, eventTypeInfo, eventSubtype, eventSubtypeInfo, actionType, actionTypeInfo, user, startTime, endTime, referenceId,logLevel, sortBy, sortDirection, pageNumber, pageSize, false);
            ResultSet rs = st.executeQuery(query);

            while (rs.next()){

                ApELEvent elEvent = new ApELEvent();

                elEvent.setId(rs.getLong(ApELQueryBuilderConstants.ID_COLUMN_LABEL));
                elEvent.setType(queryBuilder.getEventTypeMap().get(rs.getLong(ApELQueryBuilderConstants.TYPE_COLUMN_LABEL)));
                elEvent.setTypeInfo(rs.getString(ApELQueryBuilderConstants.TYPE_INFO_COLUMN_LABEL));

                elEvent.setSubtype(queryBuilder.getEventSubtypeMap().get(rs.getLong(ApELQueryBuilderConstants.SUBTYPE_COLUMN_LABEL)));

                elEvent.setAttributeName(queryBuilder.getActionTypeMap().get(rs.getLong(ApELQueryBuilderConstants.ATTRIBUTE_NAME_COLUMN_LABEL)));
                elEvent.setAttributeValue(rs.getString(ApELQueryBuilderConstants.ATTRIBUTE_VALUE_COLUMN_LABEL));

                elEvent.setOldValue(queryBuilder.getOldValueMap().get(rs.getLong(ApELQueryBuilderConstants.OLD_VALUE_COLUMN_LABEL)));
                elEvent.setCurrentValue(queryBuilder.getCurrentValueMap().get(rs.getLong(ApELQueryBuilderConstants.CURRENT_VALUE_COLUMN_LABEL)));

                elEvent.setTime(rs.getObject(ApELQueryBuilderConstants.EVENT_TIME_COLUMN_LABEL, LocalDateTime.class));
                elEvent.setReferenceId(queryBuilder.getReferenceIdMap().get(rs.getLong(ApELQueryBuilderConstants.REFERENCE_ID_COLUMN_LABEL)));

                // The id is mapped to a level name, then parsed into the enum by fromString.
                Long logLevelId = rs.getLong(ApELQueryBuilderConstants.LOG_LEVEL_COLUMN_LABEL);
                String loglevel = queryBuilder.getLogLevelMap().get(logLevelId);
                elEvent.setLogLevel(ApELLogLevel.fromString(loglevel));

                returnedEvents.add(elEvent);
            }

            // same filters again, this time as a count query for the total number of rows
            ResultSet countRs = st.executeQuery(queryBuilder.buildQueryFromPartialStrings(
                eventType, 
                eventTypeInfo, 
                eventSubtype, 
                eventSubtypeInfo, 
                actionType, 
                actionTypeInfo, 
                user, 
                startTime, 
                endTime, 
                referenceId,
                logLevel,
                sortBy, 
                sortDirection, 
                pageNumber, 
                pageSize, 
                true)
            );

            // Only the first count row is read; with none, the total stays 0.
            if (countRs.next()){
                rowNumber.set(countRs.getInt(ApELQueryBuilderConstants.TOTAL_COUNT_COLUMN_LABEL));
            }

            // Running the count query on the same Statement already closed rs, because JDBC closes
            // a statement's open ResultSet on each new execution. Closing the statement also
            // closes countRs.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) { logger.error(e.toString()); }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) { logger.error(e.toString()); }
            try {
                // The connection is closed after every successful call, so each call works on a
                // new one opened by the check above.
                if (con.get() != null) {
                    con.get().close();
                }
            } catch (Exception e) { logger.error(e.toString()); }
      
        } catch (SQLException ex) {
            // On an SQL failure the thread's connection is closed and reopened at once. Events
            // read before the failure are still returned.
            messageLogger(ApELQueryBuilderConstants.GET_EVENT_LOG_ERROR_MESSAGE, ex);
            try { con.get().close(); } catch (Exception e) { logger.error(e.toString()); }
            resetConnection();
          
        }

        return returnedEvents;
    }

    @Override
    public int getRows() {
        // Total from this thread's latest getEventLog call: 0 before any call, or when the count
        // query failed or returned no row.
        return rowNumber.get();
    }

    /**
     * A null exception logs the message at debug level; otherwise it is logged at error level with
     * its stack trace.
     */
    private static void messageLogger(String message, Exception e) {
        final Logger logger = LoggerFactory.getLogger(ApELEventLogService.class);
        if (e == null) {
            logger.debug(message);
        } else {
            logger.error(message, e);
        }
    }

}
