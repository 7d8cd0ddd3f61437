/*
 * Spring Data repository for log level rows, with finders by name or id and a native existence
 * check on name.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELLogLevelEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * LogLevel Table JPA repository interface. Extends {@link IApELRepository}.
 */
@Repository
public interface IApELLogLevelRepository extends IApELRepository<ApELLogLevelEntity,Long> {

  /**
   * Narrows the inherited Iterable to a List.
   */
  List<ApELLogLevelEntity> findAll();
  Optional<ApELLogLevelEntity> findByName(String name);
  Optional<ApELLogLevelEntity> findById(long id);

  /**
   * Yields the SQL EXISTS result as an int, so no entity is loaded.
   */
  @Query(value = "select exists(select * from ap_el_log_level where name = :name)", nativeQuery = true)
  int findIfNameExists(@Param("name") String name);
}
