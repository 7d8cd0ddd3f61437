package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELEventTypeEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Using this interface we can access values from ap_el_event_type table
 * 
 */

@Repository
public interface IApELEventTypeRepository extends IApELRepository<ApELEventTypeEntity, Long> {
     /**
     * Method to get all the type from database.
     * @return all types.
     */
	List<ApELEventTypeEntity> findAll();
     /**
     * Method to retrieve type from the database by name.
     * @param name the name for the type.
     * @return type with respect to name.
     */
	Optional<ApELEventTypeEntity> findByName(String name);
     /**
     * Query to retrieve eventType from the database by name with limit 1 value.
     * @param name the name  for the eventType.
     * @return eventType with respect to name and limit 1 value.
     */
    @Query(value = "select * from ap_el_event_type where name = :name limit 1", nativeQuery = true)
	Optional<ApELEventTypeEntity> findByNameLimit1(@Param("name") String name);
     /**
     * Method to retrieve type from the database by id.
     * @param id the id for the type.
     * @return value with respect to id and caching it in types cache.
     */
	@Cacheable(value = "types")
	Optional<ApELEventTypeEntity> findById(long id);
     /**
     * Query to retrieve type from the database by name like.
     * @param name the name for which we need to like type.
     * @return value with respect to name.
     */
	List<ApELEventTypeEntity> findByNameLike(String name);
     /**
     * Query to check if a type with the given name exists in the database.
     * @param name the name of the type.
     * @return 1 if the name exists, 0 otherwise.
     */
    @Query(value = "select exists(select * from ap_el_event_type where name = :name)", nativeQuery = true)
    public int findIfNameExists(@Param("name") String name);

     /**
     * Query to retrieve eventTypes from the database by name in.
     * @param names the name .
     * @return eventType with respect to names.
     */
	List<ApELEventTypeEntity> findByNameIn(List<String> names);
     /**
     * Query to retrieve distinct name from the database and caching them in types cache
     * @return values with distinct names.
     */
	@Cacheable(value = "types")
	@Query(value = "SELECT DISTINCT a.name  FROM  ApELEventTypeEntity a ")
	List<String> finAlldDistinctByName();
		

}
