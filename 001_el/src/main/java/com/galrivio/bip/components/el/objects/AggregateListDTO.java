package com.galrivio.bip.components.el.objects;

/**
 * One aggregate function offered to the UI: its label, the value to send back and the group it is
 * listed under.
 */
public class AggregateListDTO {

    private final String label;
    private final String value;
    private final String group;

    /**
     * The class has no setters, so changing a label, value or group means building a new instance.
     */
    public AggregateListDTO(String label, String value, String group) {
        this.label = label;
        this.value = value;
        this.group = group;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getGroup() {
        return group;
    }
}
