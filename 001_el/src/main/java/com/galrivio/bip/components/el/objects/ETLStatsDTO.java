/*
 * Immutable snapshot of migration stats: progress, disk usage, strategy name, status and per-table
 * partition numbers, set once through the constructor, with nested records for the parts.
 */
package com.galrivio.bip.components.el.objects;

import java.util.Map;

import javax.validation.constraints.NotNull;

public class ETLStatsDTO {
    @NotNull
    private final ProgressDTO progressDTO;
    @NotNull
    private final DiskUsageDTO diskUsage;
    @NotNull
    private final String migrationStrategy;
    @NotNull
    private final String status;
    /**
     * Optional and unchecked; the map is stored by reference, so later changes by the caller show
     * through the getter.
     */
    private final Map<String, Number> tablePartitionDetails;

    public ETLStatsDTO(ProgressDTO progressDTO, DiskUsageDTO diskUsage, String migrationStrategy, String status,
            Map<String, Number> tablePartitionDetails) {
        this.progressDTO = progressDTO;
        this.diskUsage = diskUsage;
        this.migrationStrategy = migrationStrategy;
        this.status = status;
        this.tablePartitionDetails = tablePartitionDetails;
    }

    public String getStatus() {
        return status;
    }

    public ProgressDTO getProgress() {
        return progressDTO;
    }

    public DiskUsageDTO getDiskUsage() {
        return diskUsage;
    }

    public String getMigrationStrategy() {
        return migrationStrategy;
    }

    public Map<String, Number> getTablePartitionDetails() {
        return tablePartitionDetails;
    }

    public record DiskUsageDTO(FADiskUsageDTO fa, long other, long free) {
    }

    public record FADiskUsageDTO(long historian, long others) {
    }

    public record ProgressDTO(int percentage, long totalRecordsCount, long migratedRecordsCount,
            int estimateTimeToFinish, String partitionProgress, String step, String message) {
    }

    /**
     * Its five components match the attribute names in ApElMigrationProgressEntity_; id is boxed
     * and may be null, while the counters are primitive.
     */
    public record ApElMigrationProgressDTO(Integer id, long recordsMigrated, long batchStartId, long batchEndId,
            String errorMessage) {
    }
}
