/*
 * JPA static metamodel for the old-value entity: type-checked handles to its timestamp, data type,
 * id and blob value for criteria queries.
 */
package com.galrivio.bip.components.el.dao.entity;

import java.sql.Blob;
import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELOldValueEntity.class)
public abstract class ApELOldValueEntity_ {
    /**
     * The persistence provider sets these volatile fields at startup, so they stay null before
     * then.
     */
    public static volatile SingularAttribute<ApELOldValueEntity, Timestamp> valueTime;
    public static volatile SingularAttribute<ApELOldValueEntity, String> dataType;
    public static volatile SingularAttribute<ApELOldValueEntity, Long> id;
    public static volatile SingularAttribute<ApELOldValueEntity, Blob> oldValue;

    public static final String VALUE_TIME = "valueTime";
    public static final String DATA_TYPE = "dataType";
    public static final String ID = "id";
    public static final String OLD_VALUE = "oldValue";
}
