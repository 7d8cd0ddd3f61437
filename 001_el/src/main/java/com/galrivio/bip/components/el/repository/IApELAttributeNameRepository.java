package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository for ap_el_attribute_name. It offers lookups by name, id and partial name, plus an
 * existence check that returns 1 or 0 from a native query.
 */
@Repository
public interface IApELAttributeNameRepository extends IApELRepository<ApELAttributeNameEntity, Long> {

    /**
     * Method to get all attribute names  from the repository.
     * 
     * @return a list of all attribute names
     */
    List<ApELAttributeNameEntity> findAll();

    /**
     * Method to get an attribute name by name from the repository.
     * 
     * @param name name of the attribute to search for
     * @return an Optional object containing the ApELAttributeNameEntity if found, else empty Optional.
     */
    Optional<ApELAttributeNameEntity> findByName(String name);

    
    /**
     * Method to get an attribute name by name from the repository.
     * 
     * @param name name of the attribute to search for
     * @return an Optional object containing the ApELAttributeNameEntity if found, else empty Optional.
     */
    @Query(value = "select * from ap_el_attribute_name where name = :name limit 1", nativeQuery = true)
    Optional<ApELAttributeNameEntity> findByNameLimit1(@Param("name") String name);

    /**
     * Method to get an attribute name by id from the repository.
     * 
     * @param id id of the attribute to search for
     * @return an Optional object containing the ApELAttributeNameEntity if found, else empty Optional.
     */
    Optional<ApELAttributeNameEntity> findById(long id);

    /**
     * Method to get a list of distinct attribute names from the repository.
     * 
     * @param name name of the attribute to search for
     * @return a list of distinct attribute names
     */
    List<ApELAttributeNameEntity> findDistinctByName(String name);

    /**
     * Method to check if an attribute name exists in the repository.
     * 
     * @param name name of the attribute to search for
     * @return an integer value: 1 if the name exists, 0 otherwise
     */
    @Query(value = "select exists(select * from ap_el_attribute_name where name = :name)", nativeQuery = true)
    public int findIfNameExists(@Param("name") String name);

    /**
     * Method to get a list of attribute names that contain a given partial name.
     * 
     * @param partialName partial name of the attributes to search for
     * @return a list of attribute names that contain the given partial name
     */
    @Query(value = "SELECT * FROM ap_el_attribute_name where name like CONCAT('%', :partialName, '%')", nativeQuery = true)
    List<ApELAttributeNameEntity> findByPartialAttributeName(@Param("partialName") String partialName);

    /**
     * Derived query that returns every attribute whose name is in the given list, in one call.
     * Names with no matching row are simply absent from the result, so the returned list can be
     * shorter than the input. Callers needing one entry per name must check which names came back.
     */
    List<ApELAttributeNameEntity> findByNameIn(List<String> attNames);

}
