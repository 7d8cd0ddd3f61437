/*
 * Serializable value object for one event record: type and subtype with their info strings, an
 * attribute name, value and datatype, old and current ApELValue, user, time, reference and log
 * level. EventBuilder collects these through chained calls, and build() copies them into a new
 * instance through the setters. The builder does not cover id or bucketName, so callers set those
 * on the built event with setId and setBucketName. Every field stays mutable after building.
 */
package com.galrivio.bip.components.el.objects;

import com.galrivio.bip.components.el.constants.ApELLogLevel;

import java.io.Serializable;
import java.time.LocalDateTime;

public final class ApELEvent implements Serializable{

    /**
     * Fixed stream version; changing it makes previously serialized instances fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
	/**
	 * Primitive, so it reads 0 until setId is called; build() never sets it.
	 */
	private long id;
    private String type;
    private String typeInfo;
    private String subtype;
    private String subtypeInfo;
    private String attributeName;
    private String attributeValue;
    private String attributeDatatype;
    /**
     * Held by reference, so the builder and every event it builds share the same ApELValue
     * objects.
     */
    private ApELValue oldValue;
    private ApELValue currentValue;
    private String user;
    /**
     * Local date-time with no zone or offset, so the zone the caller meant is not recorded.
     */
    private LocalDateTime time;
    private String referenceId;
    private String referenceType;
    private ApELLogLevel logLevel;
    /**
     * Set only through setBucketName; it is absent from the builder and from toString.
     */
    private String bucketName;
    
   public long getId() {
        return id;
    }


    public void setId(long id) {
        this.id = id;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getTypeInfo() {
        return typeInfo;
    }


    public void setTypeInfo(String typeInfo) {
        this.typeInfo = typeInfo;
    }


    public String getSubtype() {
        return subtype;
    }


    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }


    public String getSubtypeInfo() {
        return subtypeInfo;
    }


    public void setSubtypeInfo(String subtypeInfo) {
        this.subtypeInfo = subtypeInfo;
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


    public String getAttributeDatatype() {
        return attributeDatatype;
    }


    public void setAttributeDatatype(String attributeDatatype) {
        this.attributeDatatype = attributeDatatype;
    }


    public ApELValue getOldValue() {
        return oldValue;
    }


    public void setOldValue(ApELValue oldValue) {
        this.oldValue = oldValue;
    }


    public ApELValue getCurrentValue() {
        return currentValue;
    }


    public void setCurrentValue(ApELValue currentValue) {
        this.currentValue = currentValue;
    }


    public String getUser() {
        return user;
    }


    public void setUser(String user) {
        this.user = user;
    }


    public LocalDateTime getTime() {
        return time;
    }


    public void setTime(LocalDateTime time) {
        this.time = time;
    }


    public String getReferenceId() {
        return referenceId;
    }


    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }


    public String getReferenceType() {
        return referenceType;
    }


    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }


    public ApELLogLevel getLogLevel() {
        return logLevel;
    }


    public void setLogLevel(ApELLogLevel logLevel) {
        this.logLevel = logLevel;
    }


    @Override
    public String toString() {
        // Lists every field except bucketName; null fields print as "null", and both ApELValue
        // fields print through their own toString.
        return "ApELEvent [id=" + id + ", type=" + type + ", typeInfo=" + typeInfo + ", subtype=" + subtype
                + ", subtypeInfo=" + subtypeInfo + ", attributeName=" + attributeName + ", attributeValue="
                + attributeValue + ", attributeDatatype=" + attributeDatatype + ", oldValue=" + oldValue
                + ", currentValue=" + currentValue + ", user=" + user + ", time=" + time + ", referenceId="
                + referenceId + ", referenceType=" + referenceType + ", logLevel=" + logLevel + "]";
    }

 // inner builder classes

    public static class EventBuilder {

        /**
         * Staging copies of the event fields, minus id and bucketName; each stays null until its
         * method is called.
         */
        private String type;
        private String typeInfo;
        private String subtype;
        private String subtypeInfo;
        private String attributeName;
        private String attributeValue;
        private String attributeDatatype;
        private ApELValue oldValue;
        private ApELValue currentValue;
        private String user;
        private LocalDateTime time;
        private String referenceId;
        private String referenceType;
        private ApELLogLevel logLevel;

        /**
         * The type is taken up front; ofType can replace it later, and a null passed here is kept
         * as is.
         */
        public EventBuilder(String type) {
            this.type = type;
        }

        /**
         * Each chain method assigns one field and returns this, so a repeated call overwrites the
         * earlier value, e.g. ofSubtype("a").ofSubtype("b") leaves "b".
         */
        public EventBuilder ofType(String type) {
            this.type = type;
            return this;
        }

        public EventBuilder ofTypeInfo(String typeInfo) {
            this.typeInfo = typeInfo;
            return this;
        }

        public EventBuilder ofSubtype(String subType) {
            this.subtype = subType;
            return this;
        }

        public EventBuilder ofSubtypeInfo(String subtypeInfo) {
            this.subtypeInfo = subtypeInfo;
            return this;
        }

        public EventBuilder ofAttributeName(String attributeName) {
            this.attributeName = attributeName;
            return this;
        }

        public EventBuilder ofAttributeValue(String attributeValue) {
            this.attributeValue = attributeValue;
            return this;
        }

        public EventBuilder ofAttributeDatatype(String attributeDatatype) {
            this.attributeDatatype = attributeDatatype;
            return this;
        }

        public EventBuilder withOldValue(ApELValue oldValue) {
            this.oldValue = oldValue;
            return this;
        }

        public EventBuilder withCurrentValue(ApELValue currentValue) {
            this.currentValue = currentValue;
            return this;
        }

        public EventBuilder withUser(String user) {
            this.user = user;
            return this;
        }

        /**
         * There is no default time; if atTime is never called, the built event's time is null.
         */
        public EventBuilder atTime(LocalDateTime time) {
            this.time = time;
            return this;
        }

        public EventBuilder ofReferenceId(String referenceId) {
            this.referenceId = referenceId;
            return this;
        }

        public EventBuilder ofReferenceType(String referenceType) {
            this.referenceType = referenceType;
            return this;
        }

        public EventBuilder ofLogLevel(ApELLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        /**
         * Creates a fresh event on every call, so one builder can produce several events that
         * share the same ApELValue references. For example, new EventBuilder("A").build() yields
         * type "A", id 0, bucketName null and every other field null.
         */
        public ApELEvent build() {
            ApELEvent event = new ApELEvent();
            event.setType(this.type);
            event.setTypeInfo(this.typeInfo);
            event.setSubtype(this.subtype);
            event.setSubtypeInfo(this.subtypeInfo);
            event.setAttributeName(this.attributeName);
            event.setAttributeValue(this.attributeValue);
            event.setAttributeDatatype(this.attributeDatatype);
            event.setOldValue(this.oldValue);
            event.setCurrentValue(this.currentValue);
            event.setUser(this.user);
            event.setTime(this.time);
            event.setReferenceId(this.referenceId);
            event.setReferenceType(this.referenceType);
            event.setLogLevel(this.logLevel);            
            return event;
        }

    }

	public String getBucketName() {
		return bucketName;
	}


	/**
	 * The only way to set the bucket, as the builder has no counterpart.
	 */
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

    
}
