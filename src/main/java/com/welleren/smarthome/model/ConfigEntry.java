/*
 * Holds one configuration item: an integer type fixed at construction, plus a mutable enabled flag
 * and string value that start as false and null until set.
 */
package com.welleren.smarthome.model;

public class ConfigEntry {
    private boolean enabled;
    private int type;
    private String value;

    public ConfigEntry(int type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getType() {
        return type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
