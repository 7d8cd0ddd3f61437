/*
 * JPA static metamodel for the reference-type entity, exposing its name and id attributes for
 * criteria queries.
 */
package com.galrivio.bip.components.el.dao.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELReferenceTypeEntity.class)
public abstract class ApELReferenceTypeEntity_ {
    public static volatile SingularAttribute<ApELReferenceTypeEntity, String> name;
    public static volatile SingularAttribute<ApELReferenceTypeEntity, Long> id;

    /**
     * Attribute names as strings, matching the fields above.
     */
    public static final String NAME = "name";
    public static final String ID = "id";
}
