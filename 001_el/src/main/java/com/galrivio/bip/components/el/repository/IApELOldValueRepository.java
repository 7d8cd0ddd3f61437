/*
 * Spring Data repository for old value rows, where each finder is a derived query that matches one
 * column exactly.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELOldValueEntity;

import java.sql.Blob;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

/**
 * Old value Table JPA repository interface. Extends {@link IApELRepository}.
 */
@Repository
public interface IApELOldValueRepository extends IApELRepository<ApELOldValueEntity,Long> {

  List<ApELOldValueEntity> findAll();
  /**
   * Returns an Optional, so more than one row with that data type makes the query fail.
   */
  Optional<ApELOldValueEntity> findByDataType(String datatype);
  Optional<ApELOldValueEntity> findById(long id);
  List<ApELOldValueEntity> findByOldValue(Blob oldvalue);
  List<ApELOldValueEntity> findByValueTime(LocalDateTime oldvalueTime);


}
