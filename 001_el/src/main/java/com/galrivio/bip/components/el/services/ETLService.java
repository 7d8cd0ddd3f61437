package com.galrivio.bip.components.el.services;

import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.IPartitionManagementDao;
import com.galrivio.bip.components.el.dao.entity.ApElMigrationProgressEntity;
import com.galrivio.bip.components.el.exception.ETLRuntimeException;
import com.galrivio.bip.components.el.objects.ETLStatsDTO;
import com.galrivio.bip.components.el.objects.InfluxApELEvent;
import com.galrivio.bip.components.el.repository.ETLRepository;
import com.galrivio.bip.components.el.repository.EventLoggingRepository;
import com.galrivio.bip.components.el.repository.EventsRepository;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * ETLService is a singleton bean that provides all the functionalities required to perform migration.
 */
@Service
public class ETLService implements IETLProcess {

    private final ETLRepository etlRepository;

    private final EventsRepository eventsRepository;

    private final ApElMigrationProgressService apElMigrationProgressService;

    private final EventLoggingRepository eventLoggingRepository;

    private final IPartitionManagementDao partitionManagementDao;

    private final InfluxDBClientService bipInfluxDBClientService;

    @Value("${migration.batch.size:5000}")
    private int migrationBatchSize;

    @Value("${migration.cpu.utilization:0.8}")
    private float migrationCpuUtilization;

    @Value("${migrate.db:false}")
    private boolean migrateDB;

    @Value("${eventLogging.db.schema.name:dd_sick_ap_el}")
    private String schemaName;

    @Value("${product.db.prefix:dd_}")
    private String productDbPrefix;

    @Value("${influxdb.bucket:Historian}")
    private String historianBucket;

    @Value("${influxdb.aggregation.bucket:Historian_Aggregate}")
    private String historianAggregationBucket;

    private Instant migrationStartTime;

    /**
     * Static, so the count is shared by every instance and read by the stats methods from request
     * threads while the migration runs.
     */
    private static long totalRecordsCount = 0;

    /**
     * Written by pool threads through the synchronized updater; compared with totalRecordsCount to
     * decide when migration is finished.
     */
    private static long migratedRecordsCount = 0;

    private final static String HISTORIAN_TABLE_NAME = EventLoggingConstant.APEL_TABLE_NAME;

    private static final int AVERAGE_PROCESSING_TIME = 850;

    private String mySQLInstallationPath;

    private static String message;

    private static String step;

    private static String partitionProgress;

    /**
     * Set by the first batch task to run; startMigration only reports step 3 once this is true.
     */
    private static boolean migrationThreadStarted = false;

    private static int numberOfPartitions;


    private final static Logger logger = LoggerFactory.getLogger(ETLService.class);


    public ETLService(ETLRepository etlRepository, EventsRepository eventsRepository,
                      ApElMigrationProgressService apElMigrationProgressService,
                      EventLoggingRepository eventLoggingRepository,
                      IPartitionManagementDao partitionManagementDao, InfluxDBClientService bipInfluxDBClientService) {
        this.etlRepository = etlRepository;
        this.eventsRepository = eventsRepository;
        this.apElMigrationProgressService = apElMigrationProgressService;
        this.eventLoggingRepository = eventLoggingRepository;
        this.partitionManagementDao = partitionManagementDao;
        this.bipInfluxDBClientService = bipInfluxDBClientService;
    }


    /**
     * init method for migration to start once the application context gets initialized. This method triggers
     * migration when a certain criteria matches.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {

        mySQLInstallationPath = getMySQLInstallationPath();

        if (migrateDB) {

            // Zero records skips all Influx setup and just turns the migrate.db property off.
            setTotalRecordsCount(eventsRepository.count());

            //Migration is not performed if table does not have any records with it
            if (totalRecordsCount > 0) {

                eventLoggingRepository.createBucket(historianBucket);
                eventLoggingRepository.createBucket(historianAggregationBucket);
                Map<String, Map<String, List<String>>> datasourceDetails = etlRepository.getDatasources(historianBucket);
                eventLoggingRepository.createTask(datasourceDetails);
                ETLStatsDTO.DiskUsageDTO installationDiskUsage = getInstallationDiskUsage(mySQLInstallationPath);
                Map<String, Number> tablePartitionDetails = getTablePartitionDetails();
                setNumberOfPartitions(tablePartitionDetails.size());
                // Bounds the retry loop to numberOfPartitions + 1 passes, so partitions that never
                // fit on disk cannot loop forever.
                int counter = 0;
                setPartitionProgress(0);
                etlRepository.setupAggregationWindows();
                //Migration is started if there is enough disk space to store an entire partition in Influx
                //repeat the process until all the partitions are migrated
                //or we find that there is not enough space for the remaining partitions
                logger.info("Migration started: {}", new Date());
                do {
                    // Each pass returns only the partitions skipped for lack of space; disk usage
                    // is re-read afterwards because migrated partitions are dropped, freeing
                    // space.
                    tablePartitionDetails = processMigration(installationDiskUsage, tablePartitionDetails);
                    installationDiskUsage = getInstallationDiskUsage(mySQLInstallationPath);
                    counter++;
                } while (!tablePartitionDetails.isEmpty() && counter <= numberOfPartitions);
                logger.info("Migration completed: {}", new Date());

                if (!tablePartitionDetails.isEmpty()) {
                    logger.error("Some partitions were not migrated to Influx as there is not enough space available on disk");
                }

                Set<String> allDS = new HashSet<>();
                for (Map.Entry<String, Map<String, List<String>>> bucketMap : datasourceDetails.entrySet()) {
                    allDS.addAll(bucketMap.getValue().keySet());
                }
                // Aggregation runs after all migration passes, over the data source names from
                // every bucket, even when some partitions were left behind.
                processAggregation(allDS);

            } else {
                //If event logging database is empty, migration is not required for it.
                try {
                    APFileUtils.updatePropertyInFile("config/application.properties", "migrate.db", "false");
                } catch (IOException e) {
                    // Failing to persist the property aborts startup handling, so migration would
                    // be attempted again on the next start.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Runs every aggregation window for each data source, then marks the window processed; a
     * failure for any data source leaves it unmarked.
     */
    private void processAggregation(Set<String> allDS) {
        List<ETLRepository.MigrationWindow> aggregationWindows = etlRepository.getAggregationWindows();
        for(ETLRepository.MigrationWindow window : aggregationWindows) {
            boolean aggregated = true;
            for(String ds : allDS) {
                aggregated &= etlRepository.runAggregation(ds, window.getStartTime(), window.getEndTime(),
                        bipInfluxDBClientService);
            }
            if (aggregated) {
                window.setProcessed(true);
                etlRepository.updateAggregationWindow(window);
            }
        }
    }

    /**
     * Returns the current ETL statistics
     * @return ETLStatsDTO
     */
    @Override
    public ETLStatsDTO getETLStats() {

        String migrationStrategy, status;
        ETLStatsDTO.ProgressDTO progressDTO;
        ETLStatsDTO.DiskUsageDTO installationDiskUsage;
        Map<String, Number> tablePartitionDetails;

        //If migrateDB property is set to false i.e. event logging database is empty or does not exist, then default
        // values for ETLStatsDTO are set
        if (migrateDB && totalRecordsCount > 0) {
            //if migrationStartTime is null this means that migration has not started yet
            if (migrationStartTime == null) {
                migrationStrategy = "partition_daily";
                status = "In progress";
                progressDTO = new ETLStatsDTO.ProgressDTO(0,
                        0, 0, 0, "Partition 0 of 0 partitions",
                        "Step 0 of 0 steps", "Migration not started yet.");
                installationDiskUsage = new ETLStatsDTO.DiskUsageDTO(new ETLStatsDTO.FADiskUsageDTO(0,0), 0, 0);
                tablePartitionDetails = new HashMap<>();
            } else {
                progressDTO = getETLProgress();
                installationDiskUsage = getInstallationDiskUsage(mySQLInstallationPath);
                tablePartitionDetails = getTablePartitionDetails();
                migrationStrategy = "partition_daily";
                // Complete only when the integer percentage reaches exactly 100.
                status = progressDTO.percentage() == 100 ? "Complete" : "In progress";
            }
        } else {
            migrationStrategy = "partition_daily";
            status = "Complete";
            progressDTO = new ETLStatsDTO.ProgressDTO(100,
                    0, 0, 0, "Partition 0 of 0 partitions",
                    "Step 0 of 0 steps", "Migration completed or disabled");
            installationDiskUsage = new ETLStatsDTO.DiskUsageDTO(new ETLStatsDTO.FADiskUsageDTO(0,0), 0, 0);
            tablePartitionDetails = new HashMap<>();
        }

        return new ETLStatsDTO(progressDTO, installationDiskUsage, migrationStrategy, status, tablePartitionDetails);
    }

    /**
     * Returns the existing ETL progress details
     * @return ETLStatsDTO
     */
    @Override
    public ETLStatsDTO.ProgressDTO getETLProgress() {
        Instant currentTime = Instant.now();
        // Requires migrationStartTime to be set; getETLStats only calls this after migration has
        // started.
        long secondsMigrationRunning = migrationStartTime.until(currentTime, ChronoUnit.SECONDS);
        int progressPercent, estimatedTimeToComplete;

        if (migratedRecordsCount == 0) {
            progressPercent = 0;
            // some default value for estimated time
            estimatedTimeToComplete = 3600;
        } else {
            // Integer truncation: 4999 of 5000 records gives 99, not 100.
            progressPercent = (int) (((migratedRecordsCount * 1.0) / totalRecordsCount) * 100);
            if (progressPercent == 100) {
                estimatedTimeToComplete = 0;
            } else {
                // Extrapolates from the average rate so far, e.g. 1000 of 5000 migrated in 200 s
                // gives 4000 * 0.2 = 800 s remaining.
                estimatedTimeToComplete = (int) ((totalRecordsCount - migratedRecordsCount) *
                        ((secondsMigrationRunning * 1.0) / migratedRecordsCount));
            }
        }

        return new ETLStatsDTO.ProgressDTO(progressPercent, totalRecordsCount, migratedRecordsCount,
                estimatedTimeToComplete, partitionProgress, step, message);
    }


    /**
     * Returns the disk usage(Total, Free, Used Space etc.) for a given path.
     * @return ETLStatsDTO.DiskUsageDTO
     */
    @Override
    public ETLStatsDTO.DiskUsageDTO getInstallationDiskUsage(String mysqlInstallationPath) {
        return getDiskUsage(new File(mysqlInstallationPath));
    }


    /**
     * Returns the disk usage details in bytes
     * @return ETLStatsDTO.DiskUsageDTO
     */
    @Override
    public ETLStatsDTO.DiskUsageDTO getDiskUsage(File path) {
        long totalSpace = path.getTotalSpace();
        long freeSpace = path.getFreeSpace();
        long historianDataSize = etlRepository.getTableDataSize(schemaName, HISTORIAN_TABLE_NAME);
        long otherFADataSize = etlRepository.getOtherTablesDataSize(productDbPrefix, HISTORIAN_TABLE_NAME);
        // Everything used on the volume other than the historian table, so it includes the other
        // product tables counted in otherFADataSize.
        long otherDataSize = totalSpace - freeSpace - historianDataSize;

        ETLStatsDTO.FADiskUsageDTO faDiskUsageDTO = new ETLStatsDTO.FADiskUsageDTO(historianDataSize,
                otherFADataSize);

        return new ETLStatsDTO.DiskUsageDTO(faDiskUsageDTO, otherDataSize, freeSpace);
    }


    /**
     * Returns the table partition details containing names of partitions and their size in bytes.
     * @return Map<String, Number>
     */
    @Override
    public Map<String, Number> getTablePartitionDetails() {
        return etlRepository.getTablePartitionDetails(schemaName, HISTORIAN_TABLE_NAME);
    }


    /**
     * Fetches data from MySQL by partition name and spawns multiple threads to publish that data to InfluxDB.
     * New Thread will be spawned for each page of the result set. Number of rows in a page is defined
     * in application.properties. Number of threads are calculated based on processing power of the worker machine and
     * average data processing time.
     * @param partitionName Name of the partition.
     */
    @Override
    public void startMigration(String partitionName) {

        //This block runs only once i.e. when the migrationStartTime variable is initialized for the first time.
        if (migrationStartTime == null) {
            migrationStartTime = Instant.now();
        }

        // Pool size is processors * utilization * 851, e.g. 8 * 0.8 * 851 = 5446 threads; the
        // factor allows many threads waiting on I/O.
        int numberOfThreads = (int) (Runtime.getRuntime().availableProcessors() * migrationCpuUtilization *
                (AVERAGE_PROCESSING_TIME + 1));

        setStepAndMessage("Step 1 of 3 steps", "Populating attribute datatype");
        ExecutorService executorService = Executors.newFixedThreadPool(numberOfThreads);
        Pageable pageable = Pageable.ofSize(migrationBatchSize);
        long partitionRecordCount = etlRepository.getRecordsCountByPartition(schemaName, HISTORIAN_TABLE_NAME,
                partitionName);
        boolean hasMorePages;
        setStepAndMessage("Step 2 of 3 steps","Processing data for migration");
        List<Future<?>> futureTasks = new ArrayList<>();

        do {
            //Retrieving data from MySQL using Paging
            Page<InfluxApELEvent> eventsPage;
            try {
                eventsPage = etlRepository.getEventsByPartition(partitionName, partitionRecordCount,
                        PageRequest.of(pageable.getPageNumber(), migrationBatchSize, Sort.Direction.DESC, "id"));
            } catch (RuntimeException e) {
                // Lets the pool's threads end once the batches already submitted are done.
                executorService.shutdown();
                throw e;
            }

            // The page content is captured now; the task publishes it asynchronously while the
            // loop fetches the next page.
            futureTasks.add(executorService.submit(() -> migrateDataFromMySQLToInflux(eventsPage.getContent())));

            hasMorePages = eventsPage.hasNext();
            if (hasMorePages) {
                pageable = eventsPage.nextPageable();
            } else {
                // Code to drop the migrated partition
                try {
                    // The partition is dropped only after every batch task has finished; an
                    // exception from any task skips the drop and it is logged instead.
                    for (Future<?> task: futureTasks) {
                        task.get();
                    }
                    partitionManagementDao.deleteSinglePartitionIfExists(partitionName);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            try {
                // Short pause between page reads, giving queued tasks time to start before the
                // step message is checked.
                Thread.sleep(100);
                if (migrationThreadStarted) {
                    setStepAndMessage("Step 3 of 3 steps", "Migrating data to InfluxDB");
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

        } while (hasMorePages);

        try {
            executorService.shutdown();
            // Blocks until all submitted batches finish, so the next partition starts only after
            // this one is done.
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            executorService.shutdownNow();
        }
    }

    /**
     * Retrieves MySQL installation path.
     * @return String MySQL installation path.
     */
    @Override
    public String getMySQLInstallationPath() {
        return etlRepository.getMySQLInstallationPath();
    }


    /**
     * Publishes data to InfluxDB. Also saves the migration progress details of each batch.
     * @param influxApELEvents Source table data
     */
    private void migrateDataFromMySQLToInflux(List<InfluxApELEvent> influxApELEvents) {

        // Marks that at least one batch task has begun, which unlocks the step 3 status message.
        setMigrationThreadStarted();
        // An empty page (an empty partition) has nothing to publish.
        if (influxApELEvents.isEmpty()) {
            return;
        }
        ApElMigrationProgressEntity apElMigrationProgressEntity = new ApElMigrationProgressEntity();

        apElMigrationProgressEntity.setBatchStartId(influxApELEvents.get(0).getId());
        apElMigrationProgressEntity.setBatchEndId(influxApELEvents.get(influxApELEvents.size() - 1).getId());

        //Data is published to InfluxDB, and if true is returned by publishDataToInflux method then only the migration
        //data is marked as migrated. This is to handle the scenario where publishDataToInflux returns false.
        boolean insertSuccessful = insertDataToInflux(influxApELEvents, apElMigrationProgressEntity);
        // The count is taken under the lock that adds this batch, so other batches do not change it.
        apElMigrationProgressEntity.setRecordsMigrated(updateMigratedRecordsCount(insertSuccessful ?
                influxApELEvents.size() : 0));
        // The progress row is saved either way, so a failed batch keeps its error message.
        insertMigrationProgressData(apElMigrationProgressEntity);

        // Read without locking, so several tasks may each see the final count and write the
        // property more than once.
        migrateDB = migratedRecordsCount != totalRecordsCount;
        try {
            //migrateDB is set to false once the migration for event logging database is completed.
            if (!migrateDB) {
                // Persisted so migration does not run again on the next application start once
                // every record has been migrated.
                APFileUtils.updatePropertyInFile("config/application.properties", "migrate.db",
                        "false");
            }
            Thread.sleep(100);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Thrown inside a pool task, so it surfaces only through the task's Future in
            // startMigration.
            throw new ETLRuntimeException("Unable to update migrate.db property value in application.properties");
        } catch (InterruptedException exception) {
            logger.error(exception.getMessage(), exception);
        }
        if (!insertSuccessful) {
            // Fails the task, so startMigration keeps the partition instead of dropping events that
            // did not reach InfluxDB.
            throw new ETLRuntimeException("Unable to migrate the batch of events " +
                    apElMigrationProgressEntity.getBatchStartId() + "-" + apElMigrationProgressEntity.getBatchEndId() +
                    " to InfluxDB");
        }
    }

    /**
     * Publishes data to InfluxDB.
     * @param influxApELEvents List of InfluxApELEvent objects
     * @return boolean
     */
    private boolean insertDataToInflux(List<InfluxApELEvent> influxApELEvents,
                                    ApElMigrationProgressEntity apElMigrationProgressEntity) {

        boolean insertSuccessful = false;

        try {
            // Any exception from the publish is treated the same as a false result.
            insertSuccessful = eventLoggingRepository.publishDataToInflux(influxApELEvents, apElMigrationProgressEntity,
                    false);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return insertSuccessful;
    }


    /**
     * Increments the value of migratedRecordsCount class variable by adding the number of records that are
     * successfully transferred to InfluxDB.
     * @param insertedRecordsCount records migrated in a batch.
     * @return the count including this batch.
     */
    private synchronized long updateMigratedRecordsCount(int insertedRecordsCount) {
        // Synchronized because many pool threads add to the shared static count concurrently.
        migratedRecordsCount = migratedRecordsCount + insertedRecordsCount;
        return migratedRecordsCount;
    }


    /**
     * Saves the migration progress data.
     * @param apElMigrationProgressEntity migration progress entity
     */
    private synchronized void insertMigrationProgressData(ApElMigrationProgressEntity apElMigrationProgressEntity) {
        // Synchronized so progress rows from concurrent batches are saved one at a time.
        apElMigrationProgressService.save(apElMigrationProgressEntity);
    }

    private Map<String, Number> processMigration(ETLStatsDTO.DiskUsageDTO installationDiskUsage, Map<String, Number> tablePartitionDetails) {

        // Keeps the original partition order for the next pass.
        Map<String, Number> notMigratedPartitions = new LinkedHashMap<>();
        int counter = 1;
        for(Map.Entry<String, Number> partition : tablePartitionDetails.entrySet()) {

            setPartitionProgress(counter);

            counter++;

            //Migration is started if there is enough disk space to store an entire partition in Influx
            if (installationDiskUsage.free() > partition.getValue().longValue()) {
                startMigration(partition.getKey());
            } else {
                notMigratedPartitions.put(partition.getKey(), partition.getValue());
            }
        }

        return notMigratedPartitions;
    }


    private static void setPartitionProgress(int partitionNumber) {
        // Uses the partition count taken at start, so later passes restart numbering from 1
        // against the original total.
        partitionProgress = "Partition " + partitionNumber + " of " + numberOfPartitions + " partitions";
    }


    private static void setMigrationThreadStarted() {
        migrationThreadStarted = true;
    }

    private static void setStepAndMessage(String stepStr, String messageStr) {
        step = stepStr;
        message = messageStr;
    }

    private static void setTotalRecordsCount(long totalRecords) {
        totalRecordsCount = totalRecords;
    }

    private static void setNumberOfPartitions(int partitionCount) {
        numberOfPartitions = partitionCount;
    }
}
