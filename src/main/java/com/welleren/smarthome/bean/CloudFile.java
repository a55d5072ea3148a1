/*
 * Cloud recording entry that sorts newest-first by comparing recTime strings in reverse.
 */
package com.welleren.smarthome.bean;

import android.support.annotation.NonNull;

public class CloudFile implements Comparable<CloudFile>{

    public String recTime;
    public String recLength;
    public int recType;



    @Override
    public int compareTo(@NonNull CloudFile o) {
        return o.recTime.compareTo(recTime);
    }
}
