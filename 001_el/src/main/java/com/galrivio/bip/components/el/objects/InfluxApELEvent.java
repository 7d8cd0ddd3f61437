package com.galrivio.bip.components.el.objects;

import java.time.Instant;
import java.util.Map;

/**
 * One event as written to InfluxDB: the type is the measurement, the subtype a tag and the
 * attribute a field, stored under its declared data type.
 */
public class InfluxApELEvent {

    /**
     * The event's id in MySQL when it comes from a migration; 0 otherwise.
     */
    private long id;
    private String type;
    /**
     * Written as a tag, so the subtype is indexed and matched as text, not stored as a value.
     */
    private String subtype;
    private String attributeName;
    /**
     * Held as text and converted on write according to attributeDataType.
     */
    private String attributeValue;
    /**
     * "number", "boolean" or anything else for text; blank lets the value decide.
     */
    private String attributeDataType;
    private String note;
    /**
     * Target bucket; blank means the configured default bucket.
     */
    private String bucket;
    /**
     * May be null. The map is stored as passed in, not copied.
     */
    private Map<String, Object> fields;
    /**
     * Event time; null lets InfluxDB use its own write time.
     */
    private Instant time;

    public long getId() {
        return id;
    }

    /**
     * Leave this at 0 for events that do not come from a migration.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getAttributeDataType() {
        return attributeDataType;
    }

    public void setAttributeDataType(String attributeDataType) {
        this.attributeDataType = attributeDataType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Instant getTime() {
        return time;
    }

    /**
     * A null time makes every such point carry the write time instead of the event time.
     */
    public void setTime(Instant time) {
        this.time = time;
    }
}
