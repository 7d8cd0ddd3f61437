/*
 * Registers an HQL function useIndex that renders as the literal text useIndex(), so the SQL keeps
 * a marker that IndexInterceptor rewrites into an event_time_idx index hint.
 */
package com.galrivio.bip.components.el.configuration;

import org.hibernate.dialect.MySQL8Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MySQLDialect extends MySQL8Dialect {

	public MySQLDialect() {
		super();
		registerFunction("useIndex", new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN, "useIndex()" ));
	}

}
