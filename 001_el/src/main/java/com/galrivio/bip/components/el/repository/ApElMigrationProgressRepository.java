package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApElMigrationProgressEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Handles DB operations for the 'AP EL Migration Progress' entity
 */
@Repository
public interface ApElMigrationProgressRepository extends JpaRepository<ApElMigrationProgressEntity, Integer>,
        JpaSpecificationExecutor<ApElMigrationProgressEntity> {
}
