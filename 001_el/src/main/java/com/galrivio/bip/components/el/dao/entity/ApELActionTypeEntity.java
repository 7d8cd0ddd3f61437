package com.galrivio.bip.components.el.dao.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Name of an action type in ap_el_action_type.
 */
@Entity
@Table(name = "ap_el_action_type")
public class ApELActionTypeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	Long id;
	String name;

	/**
	 * JPA needs this constructor to build rows read from the table; id and name stay null until
	 * they are set.
	 */
	public ApELActionTypeEntity() {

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

	/**
	 * An id set here before saving is inserted as given, and ApELIdGenerator does not replace it.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * The column is NOT NULL, so a row needs a name before it is saved.
	 */
	@Column(name = "name", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "ApELActionTypeEntity [id=" + id + ", name=" + name + "]";
	}

}
