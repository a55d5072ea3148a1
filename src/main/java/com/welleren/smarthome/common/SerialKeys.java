/*
 * Holds two fixed lists of six device serial strings each and one shared NdtHelper instance, all
 * public static finals for other code to read.
 */
package com.welleren.smarthome.common;

import com.ndt.ppcs_api.NdtHelper;

/**
 * description: 预置设备ID列表
 */

public class SerialKeys {
    public static final String[] primarySerials = new String[]{"YOUR_DEVICE_ID_A1",
            "YOUR_DEVICE_ID_A2", "YOUR_DEVICE_ID_A3","YOUR_DEVICE_ID_A4"
            ,"YOUR_DEVICE_ID_A5","YOUR_DEVICE_ID_A6"};


    public static final String[] secondarySerials = new String[]{"YOUR_DEVICE_ID_B1"
            ,"YOUR_DEVICE_ID_B2","YOUR_DEVICE_ID_B3", "YOUR_DEVICE_ID_B4","YOUR_DEVICE_ID_B5","YOUR_DEVICE_ID_B6"
    };



    
    public static final NdtHelper ndtHelper = new NdtHelper();//实例化NDT工具类
}
