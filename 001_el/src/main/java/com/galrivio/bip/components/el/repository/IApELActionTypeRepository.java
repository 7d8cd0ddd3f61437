package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELActionTypeEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository interface for ApELActionTypeEntity.
 *
 */
@Repository
public interface IApELActionTypeRepository extends IApELRepository<ApELActionTypeEntity, Long> {

    /**
     * Method to get all the action types from database.
     * 
     * @return list of all action types.
     */
    List<ApELActionTypeEntity> findAll();

    /**
     * Method to retrieve an action type from the database by name.
     * 
     * @param name the name of the action type.
     * @return an Optional object containing the ApELActionTypeEntity if found, else empty Optional.
     */
    Optional<ApELActionTypeEntity> findByName(String name);

    /**
     * Method to retrieve an action type from the database by id.
     * 
     * @param id the id of the action type.
     * @return an Optional object containing the ApELActionTypeEntity if found, else empty Optional.
     */
    Optional<ApELActionTypeEntity> findById(long id);

    /**
     * Method to get all the action types from the database with a distinct name.
     * 
     * @param name the name of the action type.
     * @return a list of ApELActionTypeEntities with a distinct name.
     */
    List<ApELActionTypeEntity>  findDistictByName(String name);

    /**
     * Method to get the action type with the highest ID value from the database.
     * 
     * @return an Optional object containing the ApELActionTypeEntity with the highest ID value if found, else empty Optional.
     */
    @Query(value = "SELECT * FROM ap_el_action_type WHERE id = (SELECT MAX(id) FROM ap_el_action_type)", nativeQuery = true)
    Optional<ApELActionTypeEntity> findHighestActionTypeId ();


    /**
     * Method to check if an action type with the given name exists in the database.
     * 
     * @param name the name of the action type to search for.
     * @return 1 if an action type with the given name exists, else 0.
     */
    @Query(value = "select exists(select * from ap_el_action_type where name = :name)", nativeQuery = true)
    public int findIfNameExists(@Param("name") String name);

    /**
     * Method to get all the action types from the database with names containing a partial Id.
     * 
     * @param partialId a partial id of the action type to search for.
     * @return a list of action types containing the partial id.
     */
    @Query(value = "SELECT * FROM ap_el_action_type where name like CONCAT('%', :partialId, '%')", nativeQuery = true)
    List<ApELActionTypeEntity> findByPartialActionType(@Param("partialId") String partialId);

}
