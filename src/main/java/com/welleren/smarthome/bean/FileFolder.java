/*
 * Folder name wrapper whose natural order is descending by name, compared character by character.
 */
package com.welleren.smarthome.bean;

import android.support.annotation.NonNull;

public class FileFolder implements Comparable<FileFolder> {
    public String folderName;


    public FileFolder(String dirName) {
        this.folderName = dirName;
    }

    @Override
    public int compareTo(@NonNull FileFolder o) {
        // Reversed comparison: "b" before "a"; a null name throws.
        return o.folderName.compareTo(folderName);
    }
}
