// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): a row that is a section header or an item.
// Serializable, as the file viewer's BrowseInfo writes its rows into the intent with writeSerializable.
package com.chad.library.adapter.base.entity;

public abstract class SectionEntity<T> implements java.io.Serializable {
    public boolean isHeader;
    public T t;
    public String header;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public SectionEntity(T t) {
        this.t = t;
    }
}
