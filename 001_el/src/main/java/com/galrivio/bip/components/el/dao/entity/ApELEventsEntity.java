/*
 * Maps one row of ap_el_events, a log entry that pairs numeric codes (type, subtype, attribute
 * name, log level) with free-text details, an attribute value and its datatype, old and current
 * value references, the user, and the event time. The same class is serialized by Jackson, which
 * leaves out the two value references and writes the time as a fixed-format string. New events go
 * through the id-less constructor so the database can assign the key, while the full constructor
 * rebuilds an entry that already has one.
 */
package com.galrivio.bip.components.el.dao.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ap_el_events")
public class ApELEventsEntity implements Serializable {

	/**
	 * Null until the row is inserted; the database then assigns the value, since the strategy is
	 * IDENTITY.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", unique = true, nullable = false)
	private Long id;
	/**
	 * Stored as a plain number column, not a JPA relationship, so the mapping performs no join and
	 * no lookup on it.
	 */
	private Long type;
	/**
	 * Free text kept next to the numeric type, so a reader can show the type without resolving the
	 * code.
	 */
	private String typeInfo;
	private Long subtype;
	private String subtypeInfo;
	/**
	 * A numeric code, like type and subtype; the readable value sits in attributeValue as text.
	 */
	private Long attributeName;
	private String attributeValue;
	/**
	 * Names how to read attributeValue, which is always stored as a string.
	 */
	private String attributeDatatype;
	/**
	 * Jackson drops this property in both directions, so JSON clients never see or set it.
	 */
	@JsonIgnore
	private Long oldValue;
	@JsonIgnore
	private Long currentValue;
	private String user;

	/**
	 * Written and read as text in this one pattern; seconds are the finest unit, so any fraction
	 * of a second is lost in JSON.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private LocalDateTime eventTime;
	private Long referenceId;
	private Long logLevel;

	public ApELEventsEntity() {
	}

	/**
	 * For new events: id stays null so the IDENTITY strategy lets the database assign it on
	 * insert.
	 */
	public ApELEventsEntity(Long type, String typeInfo, Long subtype, String subtypeInfo, Long attributeName,
			String attributeValue, String attributeDatatype, Long oldValue, Long currentValue, String user,
			LocalDateTime eventTime, Long referenceId, Long logLevel) {
		this.type = type;
		this.typeInfo = typeInfo;
		this.subtype = subtype;
		this.subtypeInfo = subtypeInfo;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.attributeDatatype = attributeDatatype;
		this.oldValue = oldValue;
		this.currentValue = currentValue;
		this.user = user;
		this.eventTime = eventTime;
		this.referenceId = referenceId;
		this.logLevel = logLevel;
	}

	/**
	 * Sets every field, including id, for an event whose row key is already known.
	 */
	public ApELEventsEntity(Long id, Long type, String typeInfo, Long subtype, String subtypeInfo, Long attributeName,
			String attributeValue, String attributeDatatype, Long oldValue, Long currentValue, String user,
			LocalDateTime eventTime, Long referenceId, Long logLevel) {
		this.id = id;
		this.type = type;
		this.typeInfo = typeInfo;
		this.subtype = subtype;
		this.subtypeInfo = subtypeInfo;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.attributeDatatype = attributeDatatype;
		this.oldValue = oldValue;
		this.currentValue = currentValue;
		this.user = user;
		this.eventTime = eventTime;
		this.referenceId = referenceId;
		this.logLevel = logLevel;
	}

	@Id

	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", unique = true, nullable = false)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "type", unique = false, nullable = false)
	public Long getType() {
		return type;
	}

	public void setType(Long eventType) {
		this.type = eventType;
	}

	/**
	 * Length 100 only shapes the generated column; JPA does not cut longer strings, so the
	 * database decides what happens.
	 */
	@Column(name = "type_info", unique = false, nullable = false, length = 100)
	public String getTypeInfo() {
		return typeInfo;
	}

	public void setTypeInfo(String typeInfo) {
		this.typeInfo = typeInfo;
	}

	@Column(name = "subtype", unique = false, nullable = false)
	public Long getSubtype() {
		return subtype;
	}

	public void setSubtype(Long eventSubtype) {
		this.subtype = eventSubtype;
	}

	@Column(name = "subtype_info", unique = false, nullable = false, length = 100)
	public String getSubtypeInfo() {
		return subtypeInfo;
	}

	public void setSubtypeInfo(String eventSubtypeInfo) {
		this.subtypeInfo = eventSubtypeInfo;
	}

	@Column(name = "attribute_name", unique = false, nullable = false)
	public Long getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(Long name) {
		this.attributeName = name;
	}

	/**
	 * The value is kept as text of at most 100 characters in the schema, whatever its datatype
	 * says.
	 */
	@Column(name = "attribute_value", unique = false, nullable = false, length = 100)
	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String value) {
		this.attributeValue = value;
	}

	/**
	 * No length given, so the JPA default of 255 applies when the schema is generated.
	 */
	@Column(name = "attribute_datatype", unique = false, nullable = false)
	public String getAttributeDatatype() {
		return attributeDatatype;
	}

	public void setAttributeDatatype(String attributeDatatype) {
		this.attributeDatatype = attributeDatatype;
	}

	@Column(name = "old_value", unique = false, nullable = false)
	public Long getOldValue() {
		return oldValue;
	}

	public void setOldValue(Long oldValue) {
		this.oldValue = oldValue;
	}

	@Column(name = "current_value", unique = false, nullable = false)
	public Long getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(Long currentValue) {
		this.currentValue = currentValue;
	}

	/**
	 * Length 25 in the schema, so user names longer than that will not fit the column.
	 */
	@Column(name = "user", unique = false, nullable = false, length = 25)
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Stored as LocalDateTime, which carries no zone, so the column holds local time as the caller
	 * gave it.
	 */
	@Column(name = "event_time", unique = false, nullable = false)
	public LocalDateTime getEventTime() {
		return eventTime;
	}

	public void setEventTime(LocalDateTime eventTime) {
		this.eventTime = eventTime;
	}

	@Column(name = "reference_id", unique = false, nullable = false)
	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	@Column(name = "log_level", unique = false, nullable = false)
	public Long getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Long logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Includes the two value references, unlike the JSON form, so log output shows more than the
	 * API does.
	 */
	@Override
	public String toString() {
		return "ApELEventsEntity [id=" + id + ", type=" + type + ", typeInfo=" + typeInfo + ", subtype=" + subtype
				+ ", subtypeInfo=" + subtypeInfo + ", attributeName=" + attributeName + ", attributeValue="
				+ attributeValue + ", attributeDatatype=" + attributeDatatype + ", oldValue=" + oldValue
				+ ", currentValue=" + currentValue + ", user=" + user + ", eventTime=" + eventTime + ", referenceId="
				+ referenceId + ", logLevel=" + logLevel + "]";
	}

}
