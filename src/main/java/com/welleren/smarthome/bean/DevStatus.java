/*
 * Serializable snapshot of device status fields, with a toString that prints every field for
 * logging.
 */
package com.welleren.smarthome.bean;

import java.io.Serializable;

public class DevStatus implements Serializable {


    /**
     * These four strings start empty rather than null, while mcu_ver and ssid start null.
     */
    public String sw_ver = "", mac = "", upg_ver = "", tz = "";
    /**
     * Plain ints with no range checks; each defaults to 0 until assigned.
     */
    public int sd_total, sd_used, pir, light, ring_vol, intercom_vol, scene, rec_time, low_power, sd_stat, utn_open, rssi,function_flag;
    public boolean led_on,b_dtim_on;
    public String mcu_ver;
    public String ssid;
    public int deviceMode;


    @Override
    public String toString() {
        // Quotes the string fields, so an empty string prints as '' and a null one as 'null'.
        return "DevStatus{" +
                "sw_ver='" + sw_ver + '\'' +
                ", mac='" + mac + '\'' +
                ", upg_ver='" + upg_ver + '\'' +
                ", tz='" + tz + '\'' +
                ", sd_total=" + sd_total +
                ", sd_used=" + sd_used +
                ", pir=" + pir +
                ", light=" + light +
                ", ring_vol=" + ring_vol +
                ", intercom_vol=" + intercom_vol +
                ", scene=" + scene +
                ", rec_time=" + rec_time +
                ", low_power=" + low_power +
                ", sd_stat=" + sd_stat +
                ", utn_open=" + utn_open +
                ", rssi=" + rssi +
                ", function_flag=" + function_flag +
                ", led_on=" + led_on +
                ", b_dtim_on=" + b_dtim_on +
                ", mcu_ver='" + mcu_ver + '\'' +
                ", ssid='" + ssid + '\'' +
                ", deviceMode=" + deviceMode +
                '}';
    }
}
