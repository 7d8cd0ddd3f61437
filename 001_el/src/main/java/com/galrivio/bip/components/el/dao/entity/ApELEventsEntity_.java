/*
 * Static JPA metamodel for ApELEventsEntity, with one typed attribute handle per persistent
 * property and a matching name string for each. Criteria queries use the handles for type-checked
 * paths, while the strings serve code that builds paths by name. Both sets must change whenever
 * the entity's properties do.
 */
package com.galrivio.bip.components.el.dao.entity;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELEventsEntity.class)
public abstract class ApELEventsEntity_ {

	/**
	 * The provider fills these volatile handles at startup; each Java type must equal the entity's
	 * field type.
	 */
	public static volatile SingularAttribute<ApELEventsEntity, Long> id;
	public static volatile SingularAttribute<ApELEventsEntity, Long> type;
	public static volatile SingularAttribute<ApELEventsEntity, String> typeInfo;
	public static volatile SingularAttribute<ApELEventsEntity, Long> subtype;
	public static volatile SingularAttribute<ApELEventsEntity, String> subtypeInfo;
	public static volatile SingularAttribute<ApELEventsEntity, Long> attributeName;
	public static volatile SingularAttribute<ApELEventsEntity, String> attributeValue;
	public static volatile SingularAttribute<ApELEventsEntity, String> attributeDatatype;
	public static volatile SingularAttribute<ApELEventsEntity, Long> oldValue;
	public static volatile SingularAttribute<ApELEventsEntity, Long> currentValue;
	public static volatile SingularAttribute<ApELEventsEntity, String> user;
	/**
	 * Typed as LocalDateTime, so range predicates on event time must be given LocalDateTime
	 * bounds.
	 */
	public static volatile SingularAttribute<ApELEventsEntity, LocalDateTime> eventTime;
	public static volatile SingularAttribute<ApELEventsEntity, Long> referenceId;
	public static volatile SingularAttribute<ApELEventsEntity, Long> logLevel;

	/**
	 * Each constant must spell its entity property exactly, for example "eventTime" for the
	 * eventTime field; a mismatch fails only when the query runs.
	 */
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String TYPE_INFO = "typeInfo";
	public static final String SUBTYPE = "subtype";
	public static final String SUBTYPE_INFO = "subtypeInfo";
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String ATTRIBUTE_VALUE = "attributeValue";
	public static final String ATTRIBUTE_DATATYPE = "attributeDatatype";
	public static final String OLD_VALUE = "oldValue";
	public static final String CURRENT_VALUE = "currentValue";
	public static final String USER = "user";
	public static final String EVENT_TIME = "eventTime";
	public static final String REFERENCE_ID = "referenceId";
	public static final String LOG_LEVEL = "logLevel";

}
