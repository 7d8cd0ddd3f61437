/*
 * Keeps the event-logging table range-partitioned by day by running native MySQL statements on the
 * Hibernate session behind the injected EntityManager. createPartitionIfNotExists first checks for
 * the "old" partition. If it is absent, it partitions the table; otherwise it adds the day's
 * partition by splitting "future", unless that partition already exists. deletePartitionIfExists
 * drops every day partition up to a key in one statement, and deleteSinglePartitionIfExists drops
 * one partition by name. The schema and table come from constants, with the schema prefixed once
 * at startup; the partition methods are synchronized on the bean and log Hibernate failures
 * instead of throwing them.
 */
package com.galrivio.bip.components.el.dao;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.constants.MySqlNativeQueriesForDailyRangePartition;

/**
 * Every public call runs in a transaction of the manager named by
 * EventLoggingConstant.APEL_TX_MANAGER.
 */
@Repository
@Transactional(EventLoggingConstant.APEL_TX_MANAGER)
public class PartitionManagementDao implements IPartitionManagementDao {

	private static final Logger LOG = LoggerFactory.getLogger(PartitionManagementDao.class);

	/**
	 * Bound-parameter form of the existence probe; the caller adds the P prefix to the key.
	 */
	private static final String CHECK_PARTITION_EXISTS_QUERY = "SELECT PARTITION_NAME"
			+ " FROM information_schema.partitions WHERE "
			+ "TABLE_SCHEMA = ?1 AND TABLE_NAME = ?2 AND PARTITION_NAME = ?3";

	/**
	 * Lists every named partition of a table, old and future included, newest created first.
	 */
	private static final String GET_ALL_PARTITIONS_FOR_A_TABLE_QUERY = "SELECT PARTITION_NAME"
			+ " FROM information_schema.partitions WHERE "
			+ "TABLE_SCHEMA = ?1 AND TABLE_NAME = ?2 AND PARTITION_NAME IS NOT NULL ORDER BY (CREATE_TIME) DESC";

	/**
	 * Supplies the Hibernate session that every statement in this class runs on.
	 */
	@PersistenceContext(unitName = "ElPU")
	@Qualifier("elEntityManager")
	private EntityManager em;

	/**
	 * Resolves to null when product.db.prefix is not set, which leaves the schema name unprefixed.
	 */
	@Value("${product.db.prefix:#{null}}")
	private String dbPrefix;

	/**
	 * Schema used by the create and delete methods; init may replace it with the prefixed form.
	 */
	private String schemaName = EventLoggingConstant.APEL_SCHEMA_NAME;

	private String tableName = EventLoggingConstant.APEL_TABLE_NAME;

	@PostConstruct
	private void init() {
		if (dbPrefix != null) {
			this.schemaName = dbPrefix + this.schemaName;
		}
	}

	@Override
	public void test(LocalDate date) {
		try {
			String insertQuery = "INSERT INTO sick_ap_el.ap_el_events VALUES (default,1,null,100,null,100,100,null,null,null,'script',now(), null,null)";
			this.getCurrentSession().createNativeQuery(insertQuery).executeUpdate();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void createPartitionIfNotExists(LocalDate date) {
		try {
			Session session = this.getCurrentSession();
			if (session != null) {
				String partitionQuery;
				// With no "old" partition the table is converted in one statement that creates
				// old, the day partition and future.
				if (!this.isTablePartitioned(this.schemaName, this.tableName)) {
					partitionQuery = MessageFormat.format(MySqlNativeQueriesForDailyRangePartition.APEL_CREATE_PARTITION_QUERY,
							this.schemaName, this.tableName, date.toString(), date.plusDays(1).toString());
				} else {
					// A failed probe returns false, so the add is then attempted and any error is
					// handled by the catch below.
					if (checkPartitionExists(this.schemaName, this.tableName, date.toString())) {
						return;
					}
					partitionQuery = MessageFormat.format(MySqlNativeQueriesForDailyRangePartition.APEL_ADD_PARTITION_QUERY_STRING_KEY, this.schemaName, this.tableName,
							date.toString(), date.plusDays(1).toString());
				}
				Query insertPartitionQuery = session.createNativeQuery(partitionQuery);
				insertPartitionQuery.executeUpdate();
			}
		} catch (org.hibernate.HibernateException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error occurred while trying to create partitions. Table {}.{}, Partition {}",
						this.schemaName, this.tableName, date, e);
			}
			if (LOG.isDebugEnabled()) {				
				LOG.debug("ERROR in createPartitionIfNotExists : ",e);
			}
		}

	}

	@Override
	public synchronized boolean checkPartitionExists(String schemaName, String tableName, String partitionName) {
		try {
			Session session = this.getCurrentSession();
			if (session != null) {
				Query checkPartitionExistsQuery = session.createNativeQuery(CHECK_PARTITION_EXISTS_QUERY);
				checkPartitionExistsQuery.setParameter(1, schemaName);
				checkPartitionExistsQuery.setParameter(2, tableName);
				checkPartitionExistsQuery.setParameter(3, "P" + partitionName);
				// No matching row gives null, which isNotEmpty turns into false.
				String check = (String) checkPartitionExistsQuery.uniqueResult();
				return StringUtils.isNotEmpty(check);
			} else {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Cannot establish session for partition management. Table {}.{}, partition key {} ",
						schemaName, tableName, partitionName);
				}
			}
		} catch (org.hibernate.HibernateException e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Error occurred while checking if partition exists. Table {}.{}, partition key {} ",
					schemaName, tableName, partitionName);
			}
			if (LOG.isDebugEnabled()) {				
				LOG.debug("ERROR in checkPartitionExists : ",e);
			}
		}
		return false;
	}

	private Session getCurrentSession() {
		// Unwrapping gives the native Session, so native queries return Hibernate's Query type.
		return this.em.unwrap(Session.class);
	}

	private static String escapeQuotedIdentifier(String identifier) {
		// Doubles each backtick so the name stays one quoted identifier (a`b becomes a``b);
		// String.valueOf turns a null name into the text null.
		return String.valueOf(identifier).replace("`", "``");
	}

	// A table counts as partitioned once its "old" partition exists
	private boolean isTablePartitioned(String schemaName, String tableName) {
		// Neither synchronized nor catching, it runs inside the callers' locks and try blocks, so
		// its HibernateExceptions reach their handlers.
		Session session = this.getCurrentSession();
		Long result = null;
		if (session != null) {
			Query isTablePartitioned = session.createNativeQuery(MessageFormat.format(MySqlNativeQueriesForDailyRangePartition.APEL_IS_TABLE_PARTITONED_QUERY, schemaName,
					tableName));
			// The cast expects the count as a BigInteger; a null or zero count means not
			// partitioned.
			BigInteger dbResult = (BigInteger) isTablePartitioned.uniqueResult();
			result = dbResult != null ? dbResult.longValue() : null;
		}
		return result != null && result > 0l;
	}

	@Override
	public synchronized void deletePartitionIfExists(LocalDate date) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("PartitionManagementDao.deletePartitionIfExists: Table {}.{}, partition key {} ",
					this.schemaName, this.tableName, date);
		}
		// Stays null in the error log when the failure comes before the name list is built.
		String partitionList = null;
		try {
			Session session = this.getCurrentSession();
			if (session != null && this.isTablePartitioned(this.schemaName, this.tableName)) {
				Query getExpiredPartitions = session.createNativeQuery(MessageFormat.format(MySqlNativeQueriesForDailyRangePartition.APEL_GET_EXPIRED_PARTITION_NAMES_QUERY,
						this.schemaName, this.tableName, date.toString()));
				List<String> expiredPartitions = getExpiredPartitions.getResultList();
				ListIterator<String> iterator = expiredPartitions.listIterator();
				// Quote each partition name for the DROP statement
				while (iterator.hasNext()) {
					iterator.set("`" + iterator.next() + "`");
				}
				if (expiredPartitions != null && !expiredPartitions.isEmpty()) {
					// For example, names X and Y become `X`,`Y`, and the template drops both at
					// once.
					partitionList = String.join(",", expiredPartitions);
					LOG.info("PartitionManagementDao.deletePartitionIfExists: Expired PartitionNames {} ", partitionList);
					String partitionQuery = MessageFormat.format(MySqlNativeQueriesForDailyRangePartition.APEL_DELETE_PARTITION_QUERY_STRING_KEY, this.schemaName, this.tableName, partitionList);
					Query deletePartitionQuery = session.createNativeQuery(partitionQuery);
					deletePartitionQuery.executeUpdate();
				}
			}
		} catch (org.hibernate.HibernateException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error occurred while trying to drop partitions. Table {}.{}, Partition {} ",
						this.schemaName, this.tableName, partitionList, e);
			}
			if (LOG.isDebugEnabled()) {				
				LOG.debug("ERROR in deletePartitionIfExists : ", e);
			}
		}
	}

	@Override
	public synchronized List<String> getAllPartitionsForTable(String schemaName, String tableName) {
		List<String> result = new ArrayList<String>();
		try {
			Session session = this.getCurrentSession();
			if (session != null) {
				Query getAllPartitionsQuery = session.createNativeQuery(GET_ALL_PARTITIONS_FOR_A_TABLE_QUERY);
				getAllPartitionsQuery.setParameter(1, schemaName);
				getAllPartitionsQuery.setParameter(2, tableName);
				result = getAllPartitionsQuery.getResultList();
				if (!CollectionUtils.isEmpty(result)) {
					return result;
				}
				// Replaces an empty or null query result with a fresh list.
				result = new ArrayList<String>();
			} else {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Cannot establish session for partition management for getting all the partition names. Table {}.{}",
						schemaName, tableName);
				}
			}
		} catch (org.hibernate.HibernateException e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Error occurred while for getting all the partition names. Table {}.{} ",
					schemaName, tableName);
			}
			if (LOG.isDebugEnabled()) {				
				LOG.debug("ERROR in checkPartitionExists : ", e);
			}
		}
		return result;
	}
	
	@Override
	public synchronized void deleteSinglePartitionIfExists(String partitionName) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("PartitionManagementDao.deletePartitionIfExists: Table {}.{}, partition key {} ",
					this.schemaName, this.tableName, partitionName);
		}
		try {
			Session session = this.getCurrentSession();
			if (session != null && this.isTablePartitioned(this.schemaName, this.tableName)) {
				String partitionQuery = MessageFormat.format(MySqlNativeQueriesForDailyRangePartition.APEL_DELETE_SINGLE_PARTITION_QUERY_STRING_KEY, this.schemaName, this.tableName,
						escapeQuotedIdentifier(partitionName));
				Query deletePartitionQuery = session.createNativeQuery(partitionQuery);
				deletePartitionQuery.executeUpdate();
			}
		} catch (org.hibernate.HibernateException e) {
			LOG.error("Error occurred while trying to drop partition. Table {}.{}, Partition {} ",
					this.schemaName, this.tableName, partitionName, e);
		}
	}

}
