/*
 * Static JPA metamodel for ApELEventTypeEntity, exposing typed name and id attributes for Criteria
 * queries, plus matching property-name strings.
 */
package com.galrivio.bip.components.el.dao.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELEventTypeEntity.class)
public abstract class ApELEventTypeEntity_ {

	public static volatile SingularAttribute<ApELEventTypeEntity, String> name;
	public static volatile SingularAttribute<ApELEventTypeEntity, Long> id;

	/**
	 * These strings must match the entity's property names; a rename in the entity must be copied
	 * here.
	 */
	public static final String NAME = "name";
	public static final String ID = "id";

}
