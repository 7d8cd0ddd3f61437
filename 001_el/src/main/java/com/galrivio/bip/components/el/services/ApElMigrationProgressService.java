/*
 * Reads and stores migration progress records through one repository, with every public method
 * running in a transaction on the transaction manager named by APEL_TX_MANAGER.
 */
package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApElMigrationProgressEntity;
import com.galrivio.bip.components.el.objects.ETLStatsDTO;
import com.galrivio.bip.components.el.repository.ApElMigrationProgressRepository;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(EventLoggingConstant.APEL_TX_MANAGER)
public class ApElMigrationProgressService {

    private final ApElMigrationProgressRepository repository;

    public ApElMigrationProgressService(ApElMigrationProgressRepository repository) {
        this.repository = repository;
    }

    /**
     * Loads every progress row and copies id, records migrated, batch start and end ids and error
     * message into DTOs; toList gives an unmodifiable list.
     */
    public List<ETLStatsDTO.ApElMigrationProgressDTO> findAll() {
        return repository.findAll().stream().map(progress ->
                new ETLStatsDTO.ApElMigrationProgressDTO(progress.getId(),
                        progress.getRecordsMigrated(),
                        progress.getBatchStartId(),
                        progress.getBatchEndId(),
                        progress.getErrorMessage())).toList();
    }

    /**
     * Persists the given entity as passed; the saved instance the repository returns is discarded.
     */
    public void save(ApElMigrationProgressEntity apElMigrationProgressEntity) {
        repository.save(apElMigrationProgressEntity);
    }
}
