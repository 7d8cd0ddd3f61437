package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Repository interface for accessing event log data stored in the ApELEventsEntity table.
 * This interface extends JpaRepository and JpaSpecificationExecutor for CRUD operations
 * on ApELEventsEntity and additional custom queries provided by HistoryRepository.
 *
 */
@Repository
public interface EventsRepository extends JpaRepository<ApELEventsEntity, Long>, JpaSpecificationExecutor<ApELEventsEntity>,HistoryRepository {}
