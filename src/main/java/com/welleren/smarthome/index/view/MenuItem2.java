/*
 * Holds one popup menu row: an icon resource id and its label text, both fixed once constructed.
 */
package com.welleren.smarthome.index.view;

public class MenuItem2 {
    private int icon;
    private String label;

    public MenuItem2() {
    }

    public MenuItem2(int icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getLabel() {
        return this.label;
    }
}
