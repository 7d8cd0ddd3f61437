package com.galrivio.bip.components.el.dao.entity;

import java.io.Serializable;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentityGenerator;

/**
 * Id generator of the name tables. ApELDatabasePublisherService saves rows with the id it has
 * chosen (its highest known id plus 1), and that id is inserted as given. ApELEventLoggerService
 * saves rows without an id, and the database assigns one through AUTO_INCREMENT.
 */
public class ApELIdGenerator extends IdentityGenerator {

	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object entity) {
		// Reads the id already set on the entity. Only a null id falls through to the identity
		// column, so a preset id is always kept.
		Serializable id = session.getEntityPersister(null, entity).getIdentifier(entity, session);
		return id != null ? id : super.generate(session, entity);
	}
}
