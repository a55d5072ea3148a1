/*
 * Serializable record of a local media file path, duration and photo flag.
 */
package com.welleren.smarthome.bean;

import java.io.Serializable;

public class LocalFile implements Serializable {
    public String filePath;
    public String duration;
    public boolean isPhoto;


    @Override
    public String toString() {
        // Prints only filePath and duration; isPhoto is omitted.
        return "LocalFile{" +
                "filePath='" + filePath + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }


}
