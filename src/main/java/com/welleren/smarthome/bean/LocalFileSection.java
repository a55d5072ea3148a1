/*
 * Section list entry wrapping a LocalFile as an item, or a text header, with a per-entry selection
 * flag.
 */
package com.welleren.smarthome.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

public class LocalFileSection extends SectionEntity<LocalFile> {
    public String dirName;
    public boolean isDeleteCheck = false;//增加一个选择字段


    public LocalFileSection(LocalFile localFile) {
        // Item entry: the SectionEntity is not a header.
        super(localFile);
    }


    /**
     * @param isHeader 代表是不是头部的标题栏
     * @param header   标题显示的内容
     */
    public LocalFileSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

}
