/*
 * Plain public-field record for one device entry; the constructor sets only type, and every other
 * field keeps its Java default (0, 0.0 or null) until assigned.
 */
package com.welleren.smarthome.model;

import com.welleren.smarthome.bean.DevStatus;

public class DeviceRecord {
    public int type;
    public String subtitle;
    public String title;
    public int code;
    public int level;
    public double ratio;
    public DevStatus deviceStatus;
    public Object data;

    public DeviceRecord(int type) {
        this.type = type;
    }
}
