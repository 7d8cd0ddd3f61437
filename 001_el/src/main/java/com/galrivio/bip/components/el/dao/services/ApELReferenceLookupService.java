package com.galrivio.bip.components.el.dao.services;

import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceTypeEntity;
import com.galrivio.bip.components.el.exception.ApELInvalidEventException;
import com.galrivio.bip.components.el.repository.IApELReferenceIdRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceTypeRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This service gets information about references from db. Allows looking up Ids by names or reference type.
 */
@Component
public class ApELReferenceLookupService implements IApELReferenceLookupService {
    private static final Logger log = LoggerFactory.getLogger(ApELReferenceLookupService.class);

    @Autowired
    IApELReferenceTypeRepository referenceTypeRepository;

    @Autowired
    IApELReferenceIdRepository referenceIdRepository;

    /**
     * Gets the id name for db entry with id value
     */
    @Override
    public String getReferenceIdName(long referenceIdId) {
        try {
            Optional<ApELReferenceIdEntity> idEntity = referenceIdRepository.findById(referenceIdId);
            if (!idEntity.isPresent()) {
                throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
            }
            return idEntity.get().getName();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return EventLoggingConstant.APEL_UNKNOWN;
        }
    }

    /**
     * Gets the type name for db entry with id value
     */
    @Override
    public String getReferenceTypeName(long referenceTypeId) {
        try {
            Optional<ApELReferenceTypeEntity> typeEntity = referenceTypeRepository.findById(referenceTypeId);
            if (!typeEntity.isPresent()) {
                throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
            }
            return typeEntity.get().getName();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return EventLoggingConstant.APEL_UNKNOWN;
        }
    }

    /**
     * Looks up the id value from db using the id name
     */
    @Override
    public long getReferenceIdByName(String referenceIdName) {
        try {
            // The name is looked up twice, once to test and once to read; the second query sees
            // whatever the table holds by then.
            if (!referenceIdRepository.findByName(referenceIdName).isPresent()) {
                throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
            }
            return referenceIdRepository.findByName(referenceIdName).get().getId();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return 0L;
        }
    }

    /**
     * Looks up the type id value from db using the type name
     */
    @Override
    public long getReferenceTypeByName(String referenceTypeName) {
        try {
            Optional<ApELReferenceTypeEntity> referenceTypeEntity = referenceTypeRepository.findByName(referenceTypeName);
            if (!referenceTypeEntity.isPresent()) {
                throw new ApELInvalidEventException(EventLoggingConstant.APEL_ID_NOT_FOUND);
            }
            return referenceTypeEntity.get().getId();
        } catch (ApELInvalidEventException ex) {
            log.warn(ex.toString());
            return 0L;
        }

    }

    /**
     * Looks up all reference Id objects that have the given type
     */
    @Override
    public List<ApELReferenceIdEntity> getAllReferenceIdOfType(String referenceType) {
        Optional<ApELReferenceTypeEntity> referenceTypeEntity = referenceTypeRepository.findByName(referenceType);
        // An unknown type name gives an empty, modifiable list rather than null.
        if (referenceTypeEntity.isPresent()) {
            return referenceIdRepository.findByReferenceType(referenceTypeEntity.get().getId());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Looks up reference Id objects that have the given name. Full search is not required, partial
     * names work with this function.
     */
    @Override
    public List<ApELReferenceIdEntity> getAllReferenceIdByPartialName(String partialName) {
        return referenceIdRepository.findByNameContaining(partialName);
    }
}
