/*
 * Sets up a separate JPA stack for event logging: a c3p0 connection pool built from injected
 * properties, an entity manager factory for persistence unit ElPU over that pool, and a JPA
 * transaction manager over that factory. Building the pool also runs the schema, stored-procedure
 * and data scripts against it, so the database is prepared before the entity manager is created.
 * The repository scan in this package binds to the bean names elEntityManager and
 * elTransactionManager. The getters expose the resolved connection settings through
 * IApELDatabaseConfiguration.
 */
package com.galrivio.bip.components.el.configuration;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;

import java.beans.PropertyVetoException;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableCaching
@EnableTransactionManagement
@EnableJpaRepositories(entityManagerFactoryRef = "elEntityManager", transactionManagerRef = "elTransactionManager", basePackages = {"com.galrivio.bip.components.el"})
public class EventLoggingDatabaseConfiguration implements IApELDatabaseConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(EventLoggingDatabaseConfiguration.class);

	@Autowired
	private Environment env;

	// Each @Value below falls back to the text after the first colon when the property is absent.
	@Value("${eventLogging.db.driver:com.mysql.cj.jdbc.Driver}")
	private String driver;

	@Value("${eventLogging.db.url:jdbc:mysql://localhost:8406/dd_sick_ap_el?createDatabaseIfNotExist=true&autoReconnect=true&autoReconnectForPooling=true&useLegacyDatetimeCode=false&&verifyServerCertificate=false&useSSL=false&useUnicode=yes&characterEncoding=UTF-8}")
	private String url;

	@Value("${eventLogging.db.username:sick_ap_user}")
	private String username;

	@Value("${eventLogging.db.password:ENCRYPTED_PASSWORD_PLACEHOLDER}")
	private String password;

	@Value("${eventLogging.db.schema:/mysql/schema-ap_event_logging.sql}")
	private String schemaFile;

	@Value("${eventLogging.db.data:/data/mysql/data-ap_event_logging.sql}")
	private String dataFile;

	@Value("${c3p0.event_min_size:5}")
	private int minSize;

	@Value("${c3p0.event_max_size:25}")
	private int maxSize;

	// c3p0 reads both the idle test period and the max idle time in seconds, so the defaults test
	// idle connections every 30 seconds and retire those idle for 40.
	@Value("${c3p0.idle_test_period:30}")
	private int testPeriod;

	@Value("${c3p0.timeout:40}")
	private int timeout;

	@Value("${c3p0.max_statements:300}")
	private int maxStatements;

	@Value("${c3p0.num_Helper_Threads:15}")
	private int numHelperThreads;

	@Autowired
	private ResourceLoader resourceLoader;

	public EventLoggingDatabaseConfiguration() {
		super();
	}

	/**
	 * Entity manager factory for the event-logging persistence unit.
	 *
	 * @return entity manager factory bean backed by the event-logging datasource.
	 */
	@Bean(name = "elEntityManager")
	public LocalContainerEntityManagerFactoryBean elEntityManager(EntityManagerFactoryBuilder builder) {
		return builder.dataSource(elDataSource()).packages("com.galrivio.bip.components.el").persistenceUnit("ElPU").build();
	}

	@Bean
	public DataSource elDataSource() {
		ComboPooledDataSource elDataSource = new ComboPooledDataSource();
		try {
			// A PropertyVetoException is only logged; the pool is still configured and returned
			// with the remaining settings.
			elDataSource.setDriverClass(driver);
		} catch (PropertyVetoException e) {
			logger.error("Cannot load event-logging datasource driver {}", e);
		}
		elDataSource.setJdbcUrl(url);
		elDataSource.setUser(username);
		// The configured password is replaced by its decrypted form, so once this bean is built
		// getPassword returns the decrypted value, not the property text.
		password = new RSADecryptor().rsaDecrypt(password);
		elDataSource.setPassword(password);
		elDataSource.setMinPoolSize(minSize);
		elDataSource.setMaxPoolSize(maxSize);
		elDataSource.setIdleConnectionTestPeriod(testPeriod);
		elDataSource.setMaxIdleTime(timeout);
		elDataSource.setMaxStatements(maxStatements);
		elDataSource.setNumHelperThreads(numHelperThreads);
		// Administrative tasks running longer than 50 seconds are interrupted; with auto-commit on
		// close disabled, uncommitted work on a returned connection is rolled back rather than
		// committed.
		elDataSource.setMaxAdministrativeTaskTime(50);
		elDataSource.setAutoCommitOnClose(false);
		// Property values are classpath-relative: the default schema path becomes
		// classpath:/mysql/schema-ap_event_logging.sql.
		Resource initSchema = resourceLoader.getResource("classpath:" + schemaFile);
		Resource initData = resourceLoader.getResource("classpath:" + dataFile);
		Resource initProcedures = resourceLoader.getResource("classpath:/mysql/stored-procedures.sql");
		// Scripts run in constructor order, schema then stored procedures then data, so procedures
		// and rows can rely on the tables already existing.
		ResourceDatabasePopulator databasePopulator = new ResourceDatabasePopulator(initSchema, initProcedures, initData);
		// Every script is split into statements at a slash rather than a semicolon, so semicolons
		// inside procedure bodies stay within one statement.
		databasePopulator.setSeparator("/");
		// A failing script ends in an exception, which fails creation of this bean.
		DatabasePopulatorUtils.execute(databasePopulator, elDataSource);
		return elDataSource;
	}

	/**
	 * JPA transaction manager for the event-logging entity manager.
	 */
	@Bean(name = "elTransactionManager")
	public PlatformTransactionManager elTransactionManager(@Qualifier("elEntityManager") EntityManagerFactory entityManagerFactory) {
		return new JpaTransactionManager(entityManagerFactory);
	}

	@Override
	public String getDriver() {
		return driver;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		// Returns the decrypted password only after elDataSource has run; before that the field
		// holds the configured property text.
		return password;
	}

}
