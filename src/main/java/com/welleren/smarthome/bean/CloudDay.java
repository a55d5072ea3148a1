/*
 * Groups cloud files under a folder name; sorting puts folder names in descending order.
 */
package com.welleren.smarthome.bean;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class CloudDay implements Comparable<CloudDay> {
    public ArrayList<CloudFile> mCloudFiles;
    public String folderName;


    public CloudDay(String dirName) {
        this.folderName = dirName;
    }


    @Override
    public int compareTo(@NonNull CloudDay o) {
        // Arguments reversed, so "b" sorts before "a"; a null folderName throws.
        return o.folderName.compareTo(folderName);
    }
}
