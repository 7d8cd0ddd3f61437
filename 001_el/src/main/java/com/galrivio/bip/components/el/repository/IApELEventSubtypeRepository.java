package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELEventSubtypeEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Using this interface we can access values from ap_el_event_subtype table
 * 
 */
@Repository
public interface IApELEventSubtypeRepository extends IApELRepository<ApELEventSubtypeEntity, Long> {
     /**
     * Method to get all the subtypes from  database.
     * @return all subtypes.
     */
	List<ApELEventSubtypeEntity> findAll();
     /**
     * Method to retrieve subtype from the database by name.
     * @param name the name for the subtype.
     * @return subtype with respect to name.
     */
	Optional<ApELEventSubtypeEntity> findByName(String name);
     /**
     * Query to retrieve eventSubtype from the database by name with limit 1 value.
     * @param name the name  for the eventSubtype.
     * @return eventSubtype with respect to name and limit 1 value.
     */
    @Query(value = "select * from ap_el_event_subtype where name = :name limit 1", nativeQuery = true)
	Optional<ApELEventSubtypeEntity> findByNameLimit1(@Param("name") String name);
    /**
     * Method to retrieve subtype from the database by id.
     * @param id the id for the subtype.
     * @return values with respect to id.
     */
	Optional<ApELEventSubtypeEntity> findById(long id);
    /**
     * Query to check if a subtype with the given name exists in the database.
     * @param name the name of the subtype.
     * @return 1 if the name exists, 0 otherwise.
     */
    @Query(value = "select exists(select * from ap_el_event_subtype where name = :name)", nativeQuery = true)
    public int findIfNameExists(@Param("name") String name);

    /**
     * Query to retrieve subtypes from the database by name in.
     * @param names the names.
     * @return eventSubTypes with respect to names.
     */
	List<ApELEventSubtypeEntity> findByNameIn(List<String> names);

    /**
     * Query to retrieve distinct name from the database and caching them in subtypes cache
     * @return values with distinct subTypes.
     */
	@Cacheable(value = "subtypes")
	@Query(value = "SELECT DISTINCT a.name  FROM  ApELEventSubtypeEntity a ")
	List<String> finAlldDistinctByName();
		
}
