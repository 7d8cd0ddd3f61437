package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.exception.ApELInvalidEventException;
import com.galrivio.bip.components.el.objects.ApELEvent;

import java.sql.Blob;
import java.sql.Timestamp;

/**
 * Stores single events in ap_el_events through JPA, creating the name and value rows they refer
 * to.
 */
public interface IApELEventLoggerService {

	/**
	 * Stores the event; false when its data is invalid.
	 */
	boolean logEvent(ApELEvent apELEvent);

	/**
	 * Id of the lookup row for the name. The three name lookups throw ApELInvalidEventException
	 * instead of returning an id.
	 */
	long getTypeId(String eventType) throws ApELInvalidEventException;

	long getSubtypeId(String eventSubtype) throws ApELInvalidEventException;

	long getActionTypeId(String actionType) throws ApELInvalidEventException;

	/**
	 * Value rows also keep their data type and time, the fields ApELValue carries.
	 */
	long getOldValueId(Blob oldValue, String dataType, Timestamp time);

	long getCurrentValueId(Blob currentValue, String dataType, Timestamp time);

	long getRefereceIdId(String name, String referenceType);

	long getReferenceTypeId(String name);

	long getLogLevelId(String name);

}
