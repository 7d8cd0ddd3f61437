package com.galrivio.bip.components.el.dao.entity;

import javax.persistence.metamodel.SingularAttribute;

public class ApELEventAttribute {

	public static  SingularAttribute type;

	public static  SingularAttribute subtype;

	public static  SingularAttribute attributeName;

	public static  SingularAttribute attributeValue;

	public static  SingularAttribute eventTime;

}
