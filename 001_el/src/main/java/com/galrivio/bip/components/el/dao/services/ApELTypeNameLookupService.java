package com.galrivio.bip.components.el.dao.services;

import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventSubtypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventTypeEntity;
import com.galrivio.bip.components.el.exception.ApELInvalidEventException;
import com.galrivio.bip.components.el.repository.IApELAttributeNameRepository;
import com.galrivio.bip.components.el.repository.IApELEventSubtypeRepository;
import com.galrivio.bip.components.el.repository.IApELEventTypeRepository;

import java.util.List;
import java.util.Optional;

import javax.persistence.NonUniqueResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Component;

/**
 * This service allows converting numeral id into string and vice versa for all event types.
 */
@Component
public class ApELTypeNameLookupService implements IApElTypeNameLookupService {
    /**
     * All name lookups return "UNKNOWN" and all id lookups return 0 when nothing matches.
     */
    private static final Logger log = LoggerFactory.getLogger(ApELTypeNameLookupService.class);

    @Autowired
    private IApELEventTypeRepository eventTypeRepository;

    @Autowired
    private IApELEventSubtypeRepository eventSubtypeRepository;

    @Autowired
    private IApELAttributeNameRepository actionTypeRepository;


    /**
     * Gets the event type's name as string
     */
    @Override
    public String getEventTypeName(long eventTypeId) {
        try {
            Optional<ApELEventTypeEntity> typeEntity = eventTypeRepository.findById(eventTypeId);
            if (!typeEntity.isPresent()) {
                throw new ApELInvalidEventException("getEventTypeName() ID not found in database");
            }
            return typeEntity.get().getName();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return EventLoggingConstant.APEL_UNKNOWN;
        }
    }

    /**
     * Gets the event subtype name as string
     */
    @Override
    public String getEventSubtypeName(long eventSubtypeId) {
        try {
            Optional<ApELEventSubtypeEntity> subtypeEntity = eventSubtypeRepository.findById(eventSubtypeId);
            if (!subtypeEntity.isPresent()) {
                throw new ApELInvalidEventException("getEventSubtypeName() ID not found in database");
            }
            return subtypeEntity.get().getName();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return EventLoggingConstant.APEL_UNKNOWN;
        }
    }

    /**
     * Get the attribute name as string
     */
    @Override
    public String getAttributeName(long actionTypeId) {
        try {
            Optional<ApELAttributeNameEntity> actionTypeEntity = actionTypeRepository.findById(actionTypeId);
            if (!actionTypeEntity.isPresent()) {
                throw new ApELInvalidEventException("getActionTypeName() ID not found in database");
            }
            return actionTypeEntity.get().getName();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return EventLoggingConstant.APEL_UNKNOWN;
        }
    }

    /**
     * Get the event type's id number using String
     */
    @Override
    public long getEventTypeId(String eventType) {
        Optional<ApELEventTypeEntity> eventTypeEntity;

        try {
            // Either the JPA or the Spring exception can signal more than one row, depending on
            // which layer reports it.
            eventTypeEntity = eventTypeRepository.findByName(eventType);
        }catch (NonUniqueResultException | IncorrectResultSizeDataAccessException e){
            // Use limit 1 in query so it does not throw the exception
            // since this function should continue but a warning should be logged
            // about this occuring.
            eventTypeEntity = eventTypeRepository.findByNameLimit1(eventType);
            // Logged after the fallback so the warning is written even when the fallback itself
            // finds an entry.
            log.warn("Found multiple entries for Type name {}, resuled in exception {}. Picking first found entry as ID as backup", eventType, e.getMessage());
        }

        // Reached with either the unique result or the limited fallback result; both are
        // Optionals.
        try {
            if (!eventTypeEntity.isPresent()) {
                throw new ApELInvalidEventException("getEventTypeId() ID not found in database");
            }
            return eventTypeEntity.get().getId();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return 0L;
        }
    }

    /**
     * Get the event subtype's id number using String
     */
    @Override
    public long getEventSubtypeId(String eventSubtype) {
        Optional<ApELEventSubtypeEntity> subtypeEntity;
        try {
            subtypeEntity = eventSubtypeRepository.findByName(eventSubtype);
        }catch (NonUniqueResultException | IncorrectResultSizeDataAccessException e){
            // Use limit 1 in query so it does not throw the exception
            // since this function should continue but a warning should be logged
            // about this occuring.
            subtypeEntity = eventSubtypeRepository.findByNameLimit1(eventSubtype);
            log.warn("Found multiple entries for Sub-Type name {}, resuled in exception {}. Picking first found entry as ID as backup", eventSubtype, e.getMessage());
        }
        try {
            if (!subtypeEntity.isPresent()) {
                throw new ApELInvalidEventException("getEventSubtypeId() ID not found in database");
            }
            return subtypeEntity.get().getId();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return 0L;
        }
    }

    /**
     * Get attribute name's id value as number
     */
    @Override
    public long getAttributeNameId(String attributeName) {
        Optional<ApELAttributeNameEntity> actionTypeEntity;
        try {
            actionTypeEntity = actionTypeRepository.findByName(attributeName);
        }catch (NonUniqueResultException | IncorrectResultSizeDataAccessException e){
            // Use limit 1 in query so it does not throw the exception
            // since this function should continue but a warning should be logged
            // about this occuring.
            actionTypeEntity = actionTypeRepository.findByNameLimit1(attributeName);
            log.warn("Found multiple entries for attribute name {}, resuled in exception {}. Picking first found entry as ID as backup", attributeName, e.getMessage());
        }
        try {
            if (!actionTypeEntity.isPresent()) {
                throw new ApELInvalidEventException("getActionTypeId() ID not found in database");
            }
            return actionTypeEntity.get().getId();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return 0L;
        }
    }

    /**
     * Returns all the distinct sub types.
     */
    @Override
    public List<String> findAllDistinctSubTypes(){
        return eventSubtypeRepository.finAlldDistinctByName();
    }

    /**
     * Returns all the distinct types
     */
    @Override
    public List<String> findAllDistinctTypes(){
        return eventTypeRepository.finAlldDistinctByName();
    }
}
