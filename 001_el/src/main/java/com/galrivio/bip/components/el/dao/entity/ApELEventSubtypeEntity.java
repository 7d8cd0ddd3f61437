package com.galrivio.bip.components.el.dao.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Name of an event subtype; events refer to it by id in ap_el_events.subtype.
 */
@Entity
@Table(name = "ap_el_event_subtype")
public class ApELEventSubtypeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	Long id;
	String name;

	/**
	 * JPA needs this constructor to build rows it reads from the table.
	 */
	public ApELEventSubtypeEntity() {

	}

	/**
	 * A non-null id is kept on save; a null id leaves the choice to AUTO_INCREMENT.
	 */
	public ApELEventSubtypeEntity(Long id, String name) {
		this.id = id;
		this.name = name;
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

	@Override
	public String toString() {
		return "ApELEventSubtypeEntity [id=" + id + ", name=" + name + "]";
	}

}
