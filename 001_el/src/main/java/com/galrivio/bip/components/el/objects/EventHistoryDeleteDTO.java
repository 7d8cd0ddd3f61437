/*
 * Request body for deleting data from a measurement in InfluxDB, naming the measurement, a
 * deletion frequency and an optional bucket, with field and tag lists carried alongside but kept
 * out of JSON.
 */
package com.galrivio.bip.components.el.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EventHistoryDeleteDTO {
    String measurement;
    String bucketName;
    String deleteTimeFrequency;

    @JsonIgnore
    List<String> fields;
    @JsonIgnore
    List<String> tags;

    /**
     * The no-argument constructor lets a JSON mapper create the object before applying setters.
     */
    public EventHistoryDeleteDTO() {
    }

    public EventHistoryDeleteDTO(String measurement, String bucketName, String deleteTimeFrequency, List<String> fields, List<String> tags) {
        this.measurement = measurement;
        this.bucketName = bucketName;
        this.deleteTimeFrequency = deleteTimeFrequency;
        this.fields = fields;
        this.tags = tags;
    }

    @ApiModelProperty(position = 1, required = true, value = "indicates the measurement to be deleted from the InfluxDB. This is a mandatory field.")
    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    @ApiModelProperty(position = 2, required = true, value = "indicates the frequency of deletion of the data from the InfluxDB. This is a mandatory field.")
    public String getDeleteTimeFrequency() {
        return deleteTimeFrequency;
    }

    public void setDeleteTimeFrequency(String deleteTimeFrequency) {
        this.deleteTimeFrequency = deleteTimeFrequency;
    }

    @ApiModelProperty(position = 3, required = false, value = "indicates the bucket name from which data to be deleted. This is an optional field.")
    public String getBucketName() {
        // Blank means null, empty or whitespace only, and such values read as "Historian": "  "
        // gives "Historian" and "b1" stays "b1". The field itself keeps the raw value.
        return StringUtils.isBlank(bucketName) ? "Historian" : bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
