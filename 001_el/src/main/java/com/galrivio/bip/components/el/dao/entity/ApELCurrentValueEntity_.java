/*
 * Static JPA metamodel for ApELCurrentValueEntity, giving typed handles to its four attributes for
 * Criteria queries.
 */
package com.galrivio.bip.components.el.dao.entity;

import java.sql.Blob;
import java.sql.Timestamp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELCurrentValueEntity.class)
public abstract class ApELCurrentValueEntity_ {

	public static volatile SingularAttribute<ApELCurrentValueEntity, Blob> currentValue;
	public static volatile SingularAttribute<ApELCurrentValueEntity, String> dataType;
	/**
	 * Typed as Long although the entity field is a primitive long; comparisons use the boxed type.
	 */
	public static volatile SingularAttribute<ApELCurrentValueEntity, Long> id;
	public static volatile SingularAttribute<ApELCurrentValueEntity, Timestamp> valueTime;
	

	/**
	 * String forms of the same attribute names, for root.get-style paths; they must track the
	 * entity.
	 */
	public static final String CURRENT_VALUE = "currentValue";
	public static final String  DATA_TYPE = "dataType";
	public static final String  ID = "id";
	public static final String  VALUE_TIME = "valueTime";

}
