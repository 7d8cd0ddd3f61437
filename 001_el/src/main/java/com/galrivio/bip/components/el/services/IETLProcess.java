package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.objects.ETLStatsDTO;

import java.io.File;
import java.util.Map;

/**
 * Operations for migrating event logging data from MySQL into InfluxDB and reporting its progress
 * and disk usage.
 */
public interface IETLProcess {

    /**
     * Gets ETL related information
     *
     * @return {@link ETLStatsDTO}
     */
    ETLStatsDTO getETLStats();


    /**
     * Returns the disk usage of the MySQL installation location in FA disk
     *
     * @param mysqlInstallationPath MySQL installation path
     *
     * @return {@link ETLStatsDTO.DiskUsageDTO}
     */
    ETLStatsDTO.DiskUsageDTO getInstallationDiskUsage(String mysqlInstallationPath);


    /**
     * Returns the disk usage of a specific location in FA disk
     *
     * @param path File path location
     *
     * @return {@link ETLStatsDTO.DiskUsageDTO}
     */
    ETLStatsDTO.DiskUsageDTO getDiskUsage(File path);


    /**
     * Returns ETL process details
     *
     * @return {@link ETLStatsDTO.ProgressDTO}
     */
    ETLStatsDTO.ProgressDTO getETLProgress();


    /**
     * Triggers the ETL process for data migration
     *
     * @param partitionName Table partition name
     */
    void startMigration(String partitionName);


    /**
     * Returns MySQL installation directory
     *
     * @return MySQL installation path
     */
    String getMySQLInstallationPath();


    /**
     * Returns the table partition details
     * @return {@link Map<String, Number>}
     */
    Map<String, Number> getTablePartitionDetails();

}
