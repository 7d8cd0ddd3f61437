package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELCurrentValueEntity;

import java.sql.Blob;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

/**
 * Using this interface we can access values from ap_el_current_value table
 * 
 */
@Repository
public interface IApELCurrentValueRepository extends IApELRepository<ApELCurrentValueEntity, Long> {
    /**
     * Method to get all the current values from database.
     * @return all current values.
     */
	List<ApELCurrentValueEntity> findAll();
    /**
     * Method to retrieve values from the database by datatype.
     * @param dataType the datatype for the values.
     * @return list of values with respect to dataType.
     */
	List<ApELCurrentValueEntity> findByDataType (String dataType);
    /**
     * Method to retrieve values from the database by id.
     * @param id the id for the values.
     * @return values with respect to id.
     */
	Optional<ApELCurrentValueEntity> findById(long id);
    /**
     * Method to retrieve values from the database by currentValue.
     * @param currentValue the currentValue.
     * @return list of values with respect to currentValue.
     */
    List<ApELCurrentValueEntity> findByCurrentValue(Blob currentValue);

    /**
     * Method to retrieve values from the database by valueTime.
     * @param valueTime the valueTime.
     * @return list of values with respect to valueTime.
     */
    List<ApELCurrentValueEntity> findByValueTime(LocalDateTime valueTime);
}
