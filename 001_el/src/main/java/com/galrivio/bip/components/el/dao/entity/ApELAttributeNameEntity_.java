/*
 * Static JPA metamodel for ApELAttributeNameEntity, exposing typed name and id attributes for
 * Criteria queries, plus matching property-name strings.
 */
package com.galrivio.bip.components.el.dao.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApELAttributeNameEntity.class)
public abstract class ApELAttributeNameEntity_ {

	public static volatile SingularAttribute<ApELAttributeNameEntity, String> name;
	public static volatile SingularAttribute<ApELAttributeNameEntity, Long> id;

	/**
	 * These strings must equal the entity's property names; a rename in the entity must be
	 * mirrored here by hand.
	 */
	public static final String NAME = "name";
	public static final String ID = "id";

}
