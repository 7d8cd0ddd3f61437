/*
 * Contract for creating and dropping day partitions keyed by LocalDate, dropping one partition by
 * name, and listing or probing the partitions of any schema and table.
 */
package com.galrivio.bip.components.el.dao;

import java.time.LocalDate;
import java.util.List;

public interface IPartitionManagementDao {
	
	public void createPartitionIfNotExists(LocalDate partitionKey);
	
	public void deletePartitionIfExists(LocalDate partitionKey);
	
	public List<String> getAllPartitionsForTable(String schemaName, String tableName);
	
	public boolean checkPartitionExists(String schemaName, String tableName, String partitionKey);

	
	public void test(LocalDate date);

	public void deleteSinglePartitionIfExists(String partitionKey);
}
