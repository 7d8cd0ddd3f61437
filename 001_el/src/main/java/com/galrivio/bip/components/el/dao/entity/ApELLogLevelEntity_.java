/*
 * Static JPA metamodel for ApELLogLevelEntity, exposing typed name and id attributes for Criteria
 * queries, plus matching property-name strings.
 */
package com.galrivio.bip.components.el.dao.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELLogLevelEntity.class)
public abstract class ApELLogLevelEntity_ {

	public static volatile SingularAttribute<ApELLogLevelEntity, String> name;
	public static volatile SingularAttribute<ApELLogLevelEntity, Long> id;

	/**
	 * These strings must match the entity's property names; a rename in the entity must be copied
	 * here.
	 */
	public static final String NAME = "name";
	public static final String ID = "id";

}
