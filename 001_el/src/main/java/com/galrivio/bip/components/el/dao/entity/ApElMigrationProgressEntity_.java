/*
 * JPA static metamodel for ApElMigrationProgressEntity, giving type-checked attribute references
 * and matching name constants for criteria queries over its five persistent attributes.
 */
package com.galrivio.bip.components.el.dao.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApElMigrationProgressEntity.class)
public abstract class ApElMigrationProgressEntity_ {

    /**
     * The JPA provider fills these in when the persistence unit starts, so they are null before
     * that.
     */
    public static volatile SingularAttribute<ApElMigrationProgressEntity, Long> recordsMigrated;
    public static volatile SingularAttribute<ApElMigrationProgressEntity, Long> batchStartId;
    public static volatile SingularAttribute<ApElMigrationProgressEntity, Long> batchEndId;
    public static volatile SingularAttribute<ApElMigrationProgressEntity, String> errorMessage;
    public static volatile SingularAttribute<ApElMigrationProgressEntity, Integer> id;
    
    /**
     * Each constant equals its attribute's name, for string-based lookups such as Root.get.
     */
    public static final String RECORDS_MIGRATED = "recordsMigrated";
    public static final String BATCH_START_ID = "batchStartId";
    public static final String BATCH_END_ID = "batchEndId";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ID = "id";
}
