/*
 * Maps one row of ap_el_current_value, holding an opaque Blob value, a short text tag naming its
 * data type, and the timestamp of that value. Callers must read currentValue together with
 * dataType to interpret the bytes.
 */
package com.galrivio.bip.components.el.dao.entity;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Latest value per id in ap_el_current_value. The database assigns the id on insert.
 */
@Entity
@Table(name = "ap_el_current_value")
public class ApELCurrentValueEntity implements Serializable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	long id;
	/**
	 * Raw bytes, not typed; the same row's dataType says how to decode them.
	 */
	Blob currentValue;
	String dataType;

	/**
	 * Marks the column as a full date-and-time for the provider, not just a date or time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	Timestamp valueTime;
	
	/**
	 * JPA needs this no-argument constructor to build instances when loading rows.
	 */
	public ApELCurrentValueEntity() {
		
	}
	/**
	 * Sets all four fields, including id, so it also suits an entity that already has a row.
	 */
	public ApELCurrentValueEntity(long id, Blob currentValue, String dataType, Timestamp valueTime) {
		this.id = id;
		this.currentValue = currentValue;
		this.dataType = dataType;
		this.valueTime = valueTime;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", unique = true, nullable = false)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "current_value", unique = false, nullable = false)
	public Blob getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(Blob currentValue) {
		this.currentValue = currentValue;
	}

	/**
	 * Length 11 limits the generated column, so a longer type tag will not fit the schema.
	 */
	@Column(name = "data_type", unique = false, nullable = false, length =11)
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
	public void setValueTime(Timestamp valueTime) {
		this.valueTime = valueTime;
	}
	
	@Column(name = "value_time", unique = false, nullable = false)
	public Timestamp getValueTime() {
		return valueTime;
	}
	@Override
	public String toString() {
		return "ApELCurrentValueEntity [id=" + id + ", currentValue=" + currentValue + ", dataType=" + dataType
				+ ", valueTime=" + valueTime + "]";
	}

}
