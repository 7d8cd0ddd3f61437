/*
 * Spring Data repository for reference type rows, built like the log level repository, with
 * finders by name or id and a native existence check on name.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELReferenceTypeEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * AP reference Type Table JPA repository interface. Extends {@link IApELRepository}.
 */
@Repository
public interface IApELReferenceTypeRepository extends IApELRepository<ApELReferenceTypeEntity,Long> {

  List<ApELReferenceTypeEntity>findAll();
  Optional<ApELReferenceTypeEntity> findByName(String name);
  Optional<ApELReferenceTypeEntity> findById(long id);

  /**
   * Lets callers test a name before insert, and the int holds the EXISTS result.
   */
  @Query(value = "select exists(select * from ap_el_reference_type where name = :name)", nativeQuery = true)
  int findIfNameExists(@Param("name") String name);

}
