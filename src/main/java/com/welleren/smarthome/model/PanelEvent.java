/*
 * An immutable pair of ints that carries one event's kind and value.
 */
package com.welleren.smarthome.model;

/**
 * An event from PlayerPanel to LivePlayerActivity: msg is its kind, arg its value.
 */
public class PanelEvent {
    private int msg;
    private int arg;

    public PanelEvent(int msg, int arg) {
        this.msg = msg;
        this.arg = arg;
    }

    public int getMsg() {
        return msg;
    }

    public int getArg() {
        return arg;
    }
}
