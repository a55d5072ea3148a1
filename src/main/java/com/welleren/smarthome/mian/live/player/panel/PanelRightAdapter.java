/*
 * Adapts a string array to a list: each row shows one entry in a TextView, and recycled rows reuse
 * the label cached in their tag holder rather than looking it up again.
 */
package com.welleren.smarthome.mian.live.player.panel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.UiUtil;

public class PanelRightAdapter extends BaseAdapter {

    /**
     * Public and never read by this adapter, so rows are drawn the same whatever value it holds.
     */
    public int selectedIndex;
    /**
     * Held as given, and getCount and getView index into it directly, so a null array fails on
     * first use.
     */
    private String[] items;

    public PanelRightAdapter(String[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItemText(int position) {
        return items[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PanelItemHolder holder;
        // Only a new row is inflated and given a holder; a recycled convertView already carries
        // its holder in the tag.
        if (convertView == null) {
            convertView = UiUtil.inflate(UiUtil.getContext(), R.layout.list_item_panel_right);
            holder = new PanelItemHolder();
            holder.label = convertView.findViewById(R.id.panel_right_item);
            convertView.setTag(holder);
        } else holder = (PanelItemHolder) convertView.getTag();
        holder.label.setText(items[position]);
        return convertView;
    }

    /**
     * Caches the row's label so each bind skips findViewById.
     */
    class PanelItemHolder {
        private TextView label;
    }
}
