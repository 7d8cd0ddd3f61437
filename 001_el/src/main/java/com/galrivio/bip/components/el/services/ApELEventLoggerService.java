/*
 * Records an event as one row whose descriptive fields are stored as ids pointing into separate
 * lookup tables. logEvent copies the plain fields from the event, then resolves each named field
 * (type, subtype, attribute name, log level, reference) through get-or-create helpers that look a
 * row up by name and insert one when it is absent. Old and current values are not looked up: each
 * gets a freshly inserted row. The lookup inserts and the final event insert run in one
 * transaction under the named transaction manager.
 */
package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;
import com.galrivio.bip.components.el.dao.entity.ApELCurrentValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventSubtypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventTypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;
import com.galrivio.bip.components.el.dao.entity.ApELLogLevelEntity;
import com.galrivio.bip.components.el.dao.entity.ApELOldValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceTypeEntity;
import com.galrivio.bip.components.el.exception.ApELInvalidEventException;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.repository.IApELAttributeNameRepository;
import com.galrivio.bip.components.el.repository.IApELCurrentValueRepository;
import com.galrivio.bip.components.el.repository.IApELEventSubtypeRepository;
import com.galrivio.bip.components.el.repository.IApELEventTypeRepository;
import com.galrivio.bip.components.el.repository.IApELEventsRepository;
import com.galrivio.bip.components.el.repository.IApELLogLevelRepository;
import com.galrivio.bip.components.el.repository.IApELOldValueRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceIdRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceTypeRepository;

import java.sql.Blob;
import java.sql.Timestamp;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the interface to event logging service
 */
@Service
public class ApELEventLoggerService implements IApELEventLoggerService {


	/**
	 * Used for logging
	 */
	private static final Logger log = LoggerFactory.getLogger(IApELEventLoggerService.class);

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELEventsRepository elApEventsRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELEventTypeRepository elApEventTypeRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELEventSubtypeRepository elApEventSubtypeRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELAttributeNameRepository elApActionTypeRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELOldValueRepository elApOldValueRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELCurrentValueRepository elApCurrentValueRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELReferenceIdRepository elApReferenceIdRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELReferenceTypeRepository elApReferenceTypeRepository;

	/**
	 * Used for database operations
	 */
	@Autowired
	private IApELLogLevelRepository elApLogLevelRepository;

	private int lastEventMonth;

	private int lastEventYear;

	/**
	 * Returns true once the event row is saved, and false when an ApELInvalidEventException or
	 * NullPointerException is raised inside, after logging it at warn level. Any other exception,
	 * such as a database error, leaves the method, and because rollbackFor covers Exception the
	 * transaction rolls back, including lookup rows inserted earlier in this call.
	 */
	@Override
	@Transactional(transactionManager = EventLoggingConstant.APEL_TX_MANAGER, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public boolean logEvent(final ApELEvent apELEvent) {
		final ApELEventsEntity eventsEntity = new ApELEventsEntity();
		try {
			// Each field is copied only when present, so a missing field leaves the entity column
			// unset. These guards also mean the null checks inside getTypeId, getSubtypeId and
			// getActionTypeId are not reached from here.
			if(apELEvent.getTypeInfo() != null) {
				eventsEntity.setTypeInfo(apELEvent.getTypeInfo());
			}

			if(apELEvent.getSubtypeInfo() != null) {
				eventsEntity.setSubtypeInfo(apELEvent.getSubtypeInfo());
			}

			if(apELEvent.getAttributeValue() != null) {
				eventsEntity.setAttributeValue(apELEvent.getAttributeValue());
			}

			if(apELEvent.getUser() != null) {
				eventsEntity.setUser(apELEvent.getUser());
			}

			if(apELEvent.getTime() != null) {
				eventsEntity.setEventTime(apELEvent.getTime());
			}

			if(apELEvent.getType() != null) {
				eventsEntity.setType(getTypeId(apELEvent.getType()));
			}

			if(apELEvent.getSubtype() != null) {
				eventsEntity.setSubtype(getSubtypeId(apELEvent.getSubtype()));
			}

			if(apELEvent.getAttributeName() != null) {
				eventsEntity.setAttributeName(getActionTypeId(apELEvent.getAttributeName()));
			}

			// No lookup happens for values: logging the same old value twice yields two separate
			// old-value rows with different ids.
			if(apELEvent.getOldValue() != null) {
				eventsEntity.setOldValue(
						getOldValueId(apELEvent.getOldValue().getValue(),
						apELEvent.getOldValue().getDataType(),
						apELEvent.getOldValue().getValueTime()));
			}

			if(apELEvent.getCurrentValue() != null) {
				eventsEntity.setCurrentValue(
						getCurrentValueId(apELEvent.getCurrentValue().getValue(),
						apELEvent.getCurrentValue().getDataType(),
						apELEvent.getCurrentValue().getValueTime()));
			}

			// The level's name() string is the lookup key, so a level named WARN resolves to the
			// lookup row named "WARN", created on first use.
			if(apELEvent.getLogLevel() != null) {
				eventsEntity.setLogLevel(getLogLevelId(apELEvent.getLogLevel().name()));
			}

			// A reference is stored only when both id and type are given; with just one of them
			// nothing is recorded.
			if(apELEvent.getReferenceId() != null && apELEvent.getReferenceType() != null) {
				eventsEntity.setReferenceId(
						getRefereceIdId(
								apELEvent.getReferenceId(),
								apELEvent.getReferenceType()));
			}

			// Saved last, after every lookup row exists, so all foreign-key ids set above are
			// already filled in.
			elApEventsRepository.save(eventsEntity);
		} catch(ApELInvalidEventException | NullPointerException ex) {
			log.warn(EventLoggingConstant.APEL_LOGEVENT_EXCEPTION_MESSAGE + ex.toString());
			return false;
		}
		return true;
	}

	/**
	 * Get-or-create by name: the first call with "LOGIN" inserts a row and returns its new id, and
	 * later calls return that same id. A null name throws instead of touching the database.
	 */
	@Override
	public long getTypeId(final String eventType) throws ApELInvalidEventException {
		if(eventType != null) {
			final Optional<ApELEventTypeEntity> typeEntity = elApEventTypeRepository.findByName(eventType);
			if(typeEntity.isPresent()) {
				return typeEntity.get().getId();
			} else {
				final ApELEventTypeEntity eventTypeEntity = new ApELEventTypeEntity();
				eventTypeEntity.setName(eventType);
				return elApEventTypeRepository.save(eventTypeEntity).getId();
			}
		} else {
			throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
		}
	}

	/**
	 * Same get-or-create pattern for subtypes; the throw after the if is reached only when the
	 * name is null.
	 */
	@Override
	public long getSubtypeId(final String eventSubtype) throws ApELInvalidEventException {
		if(eventSubtype != null) {
			final Optional<ApELEventSubtypeEntity> subtypeEntity = elApEventSubtypeRepository.findByName(eventSubtype);
			if(subtypeEntity.isPresent()) {
				return subtypeEntity.get().getId();
			} else {
				final ApELEventSubtypeEntity eventSubtypeEntity = new ApELEventSubtypeEntity();
				eventSubtypeEntity.setName(eventSubtype);
				return elApEventSubtypeRepository.save(eventSubtypeEntity).getId();
			}
		}
		throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
	}

	/**
	 * Resolves attribute names, using the repository held in elApActionTypeRepository, with the
	 * same get-or-create rule and null check.
	 */
	@Override
	public long getActionTypeId(final String actionType) throws ApELInvalidEventException {
		if(actionType != null) {
			final Optional<ApELAttributeNameEntity> typeEntity = elApActionTypeRepository.findByName(actionType);
			if(typeEntity.isPresent()) {
				return typeEntity.get().getId();
			} else {
				final ApELAttributeNameEntity actionTypeEntity = new ApELAttributeNameEntity();
				actionTypeEntity.setName(actionType);
				return elApActionTypeRepository.save(actionTypeEntity).getId();
			}
		} else {
			throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
		}
	}

	/**
	 * Always inserts a new row and returns its generated id; the arguments are stored as given,
	 * with no null check.
	 */
	@Override
	public long getOldValueId(final Blob oldValue, final String dataType, final Timestamp time) {
		final ApELOldValueEntity oldValueEntity = new ApELOldValueEntity();
		oldValueEntity.setOldValue(oldValue);
		oldValueEntity.setDataType(dataType);
		oldValueEntity.setValueTime(time);
		return elApOldValueRepository.save(oldValueEntity).getId();
	}

	/**
	 * Mirrors getOldValueId for the current-value table: one new row per call.
	 */
	@Override
	public long getCurrentValueId(final Blob currentValue, final String dataType, final Timestamp time) {
		final ApELCurrentValueEntity currentValueEntity = new ApELCurrentValueEntity();
		currentValueEntity.setCurrentValue(currentValue);
		currentValueEntity.setDataType(dataType);
		currentValueEntity.setValueTime(time);
		return elApCurrentValueRepository.save(currentValueEntity).getId();
	}

	/**
	 * Looks up by name only, and resolves the reference type only when creating a row. If "A1" was
	 * first logged with type ORDER and later with INVOICE, the second call returns the first row's
	 * id, so INVOICE is neither stored on the reference nor inserted as a type.
	 */
	@Override
	public long getRefereceIdId(final String name, final String referenceType) {
		final Optional<ApELReferenceIdEntity> idEntity = elApReferenceIdRepository.findByName(name);
		if(idEntity.isPresent()) {
			return idEntity.get().getId();
		} else {
			final ApELReferenceIdEntity referenceIdEntity = new ApELReferenceIdEntity();
			referenceIdEntity.setName(name);
			referenceIdEntity.setReferenceType(getReferenceTypeId(referenceType));
			return elApReferenceIdRepository.save(referenceIdEntity).getId();
		}
	}

	/**
	 * Get-or-create for reference types, called only when a new reference id row is made; unlike
	 * the type helpers it does not check for a null name.
	 */
	@Override
	public long getReferenceTypeId(final String name) {
		final Optional<ApELReferenceTypeEntity> typeEntity = elApReferenceTypeRepository.findByName(name);
		if(typeEntity.isPresent()) {
			return typeEntity.get().getId();
		} else {
			final ApELReferenceTypeEntity referenceTypeEntity = new ApELReferenceTypeEntity();
			referenceTypeEntity.setName(name);
			return elApReferenceTypeRepository.save(referenceTypeEntity).getId();
		}
	}

	/**
	 * Get-or-create for log levels by name; there is no null check here either.
	 */
	@Override
	public long getLogLevelId(final String name) {
		final Optional<ApELLogLevelEntity> levelEntity = elApLogLevelRepository.findByName(name);
		if(levelEntity.isPresent()) {
			return levelEntity.get().getId();
		} else {
			final ApELLogLevelEntity logLevelEntity = new ApELLogLevelEntity();
			logLevelEntity.setName(name);
			return elApLogLevelRepository.save(logLevelEntity).getId();
		}
	}
}
