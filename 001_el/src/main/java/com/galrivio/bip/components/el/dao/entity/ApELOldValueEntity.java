/*
 * Maps one row of ap_el_old_value: the previous value as a blob, a data-type label of at most 11
 * characters, and the time that value held. The id stays null until the row is inserted, when the
 * database assigns it.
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
 * Previous value of an event in ap_el_old_value. The database assigns the id on insert.
 */
@Entity
@Table(name = "ap_el_old_value")
public class ApELOldValueEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	Long id;
	Blob oldValue;
	String dataType;

	@Temporal(TemporalType.TIMESTAMP)
	Timestamp valueTime;

	public ApELOldValueEntity() {

	}

	/**
	 * With IDENTITY, the insert runs as soon as the entity is persisted, because the key is only
	 * known once the database has written the row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", unique = true, nullable = false)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "old_value")
	public Blob getOldValue() {
		return oldValue;
	}

	public void setOldValue(Blob oldValue) {
		this.oldValue = oldValue;
	}

	/**
	 * length = 11 only shapes a generated schema; setDataType does not shorten longer text.
	 */
	@Column(name = "data_type", length = 11)
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Column(name = "value_time")
	public Timestamp getValueTime() {
		return valueTime;
	}

	public void setValueTime(Timestamp valueTime) {
		this.valueTime = valueTime;
	}

	@Override
	public String toString() {
		return "ApELOldValueEntity [id=" + id + ", oldValue=" + oldValue + ", dataType=" + dataType
				+ ", valueTime=" + valueTime + "]";
	}

}
