package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.objects.ApELEvent;

import java.sql.SQLNonTransientConnectionException;
import java.util.List;

import org.springframework.data.domain.Sort;

/**
 * Reads filtered pages of the event log over a plain JDBC connection.
 */
public interface IApELEventLogService {

	/**
	 * Opens a new connection to the event-log database.
	 */
	void resetConnection();

	/**
	 * Returns one page of events that match the filters; getRows() then gives the total.
	 */
	List<ApELEvent> getEventLog(List<String> eventType, String eventTypeInfo, List<String> eventSubtype,
			String eventSubtypeInfo, List<String> actionType, String actionTypeInfo, String user, String startTime,
			String endTime, List<String> referenceId, String logLevel, String sortBy, Sort.Direction sortDirection,
			Long pageNumber, Long pageSize) throws SQLNonTransientConnectionException;

	/**
	 * Total number of rows that matched the calling thread's last getEventLog call.
	 */
	int getRows();

}
