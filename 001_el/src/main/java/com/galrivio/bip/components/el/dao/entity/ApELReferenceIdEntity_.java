/*
 * JPA static metamodel for the reference-id entity, with handles to its name, id and
 * referenceType, where referenceType is a Long type id rather than an entity link.
 */
package com.galrivio.bip.components.el.dao.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELReferenceIdEntity.class)
public abstract class ApELReferenceIdEntity_ {
    public static volatile SingularAttribute<ApELReferenceIdEntity, String> name;
    public static volatile SingularAttribute<ApELReferenceIdEntity, Long> referenceType;
    public static volatile SingularAttribute<ApELReferenceIdEntity, Long> id;

    /**
     * String forms of the same attribute names.
     */
    public static final String NAME = "name";
    public static final String REFERENCE_TYPE = "referenceType";
    public static final String ID = "id";
}
