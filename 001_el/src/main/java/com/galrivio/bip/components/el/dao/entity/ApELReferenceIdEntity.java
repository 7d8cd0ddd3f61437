package com.galrivio.bip.components.el.dao.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Name of a reference id, with the id of its reference type; events refer to it by id in
 * ap_el_events.reference_id.
 */
@Entity
@Table(name = "ap_el_reference_id")
public class ApELReferenceIdEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	Long id;
	String name;
	Long referenceType;

	/**
	 * JPA needs this constructor to build rows it reads from the table.
	 */
	public ApELReferenceIdEntity() {

	}

	/**
	 * A non-null id is kept on save; a null id leaves the choice to AUTO_INCREMENT. A null
	 * referenceType is allowed.
	 */
	public ApELReferenceIdEntity(Long id, String name, Long referenceType) {
		this.id = id;
		this.name = name;
		this.referenceType = referenceType;
	}

	/**
	 * A row saved with an id keeps it; a row saved without one gets the next AUTO_INCREMENT value.
	 */
	@Id
	@GeneratedValue(generator = "apel-id")
	@GenericGenerator(name = "apel-id", strategy = "com.galrivio.bip.components.el.dao.entity.ApELIdGenerator")
	@Column(name = "id", unique = true, nullable = false)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * The column is NOT NULL, so a row cannot be saved without a name.
	 */
	@Column(name = "name", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Id of the row in ap_el_reference_type, kept as a plain number.
	 */
	@Column(name = "reference_type")
	public Long getReferenceType() {
		return referenceType;
	}

	/**
	 * No entity relation is mapped here, so the reference type has to be looked up by this id.
	 */
	public void setReferenceType(Long referenceType) {
		this.referenceType = referenceType;
	}

	@Override
	public String toString() {
		return "ApELReferenceIdEntity [id=" + id + ", name=" + name + ", referenceType=" + referenceType + "]";
	}

}
