/*
 * Local file record that also carries a selection flag and folder name.
 */
package com.welleren.smarthome.bean;

import java.io.Serializable;

public class LocalFile_copy implements Serializable {
    public String filePath;
    public String duration;
    public boolean isPhoto;
    public boolean isDeleteCheck = false;//增加一个选择字段
    public String dirName;


    @Override
    public String toString() {
        // Prints under the name LocalFile and includes only filePath and duration.
        return "LocalFile{" +
                "filePath='" + filePath + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }


}
