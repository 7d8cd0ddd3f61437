/*
 * Two-way lookups between reference ids, reference types and their names.
 */
package com.galrivio.bip.components.el.dao.services;

import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;

import java.util.List;

public interface IApELReferenceLookupService {
    /**
     * ApELReferenceLookupService returns the unknown constant for a missing id, and 0 for a
     * missing name.
     */
    String getReferenceIdName(long referenceIdId);

    String getReferenceTypeName(long referenceTypeId);

    long getReferenceIdByName(String referenceIdName);

    long getReferenceTypeByName(String referenceTypeName);

    List<ApELReferenceIdEntity> getAllReferenceIdOfType(String referenceType);

    List<ApELReferenceIdEntity> getAllReferenceIdByPartialName(String partialName);
}
