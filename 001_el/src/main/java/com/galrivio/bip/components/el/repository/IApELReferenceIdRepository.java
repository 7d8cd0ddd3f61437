/*
 * Spring Data repository for reference id rows, with derived finders by name, id or reference
 * type, plus a native existence check on name.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Reference ID Table JPA repository interface. Extends {@link IApELRepository}.
 */
@Repository
public interface IApELReferenceIdRepository extends IApELRepository<ApELReferenceIdEntity,Long> {

  List<ApELReferenceIdEntity>findAll();
  Optional<ApELReferenceIdEntity> findByName(String name);
  Optional<ApELReferenceIdEntity> findById(long id);
  /**
   * Many ids may share one type, hence a List.
   */
  List<ApELReferenceIdEntity> findByReferenceType(long reference_type_id);

  @Query(value = "select exists(select * from ap_el_reference_id where name = :name)", nativeQuery = true)
  int findIfNameExists(@Param("name") String name);
  /**
   * Substring match: Spring Data wraps the argument in wildcards, so an empty string matches every
   * non-null name.
   */
  List<ApELReferenceIdEntity> findByNameContaining(String name);

}
