// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): an item whose children the adapter
// shows below it while it is expanded.
package com.chad.library.adapter.base.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExpandableItem<T> {
    private boolean expanded;
    private List<T> subItems;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Null until the first addSubItem. */
    public List<T> getSubItems() {
        return subItems;
    }

    public void addSubItem(T subItem) {
        if (subItems == null) subItems = new ArrayList<>();
        subItems.add(subItem);
    }

    public boolean removeSubItem(T subItem) {
        return subItems != null && subItems.remove(subItem);
    }

    public abstract int getLevel();
}
