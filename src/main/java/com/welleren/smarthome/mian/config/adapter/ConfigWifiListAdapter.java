/*
 * Shows a list of WiFi names in a RecyclerView and marks one row as chosen with a check image.
 * Each holder registers the adapter itself as its click listener. onClick moves the mark, records
 * the new selectedPosition, reports it to the ItemClickListener and rebinds all rows.
 * bindViewHolder then shows the mark only on the row at selectedPosition, and only while
 * chooseVisible is true. The list and RecyclerView passed to the constructor are stored as given,
 * so later changes to the list need a notify call before they show.
 */
package com.welleren.smarthome.mian.config.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;

import java.util.ArrayList;

/**
 * 配置设备WiFi列表适配器
 */
public class ConfigWifiListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Adapter index of the chosen row; it starts at 0, so the first WiFi name is marked before any
     * click.
     */
    private int selectedPosition = 0;

    private ArrayList<String> wifiNames;

    private RecyclerView recyclerView;

    /**
     * When false, no row shows the mark; setChooseVisible hides it, and any later click turns it
     * back on.
     */
    private boolean chooseVisible = true;

    /**
     * While this is null, clicks change nothing: onClick returns before touching the views or
     * selectedPosition.
     */
    private ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    public ConfigWifiListAdapter(ArrayList<String> wifiNames,
                                 RecyclerView recyclerView) {
        this.wifiNames = wifiNames;
        this.recyclerView = recyclerView;
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.recyclerview_video_folder_item, parent, false);
        return new FolderViewHolder(view);
    }

    public void bindViewHolder(FolderViewHolder holder,
                               int position) {
        // Example: with selectedPosition 2, only row 2 gets VISIBLE. Every other row is set GONE
        // explicitly because holders are recycled and may still show the mark from an earlier row.
        if (selectedPosition == position && chooseVisible) {
            holder.chooseView.setVisibility(View.VISIBLE);
        } else {
            holder.chooseView.setVisibility(View.GONE);
        }
        String wifiName = wifiNames.get(position);
        holder.nameView.setText(wifiName);
    }

    @Override
    public int getItemCount() {
        return wifiNames.size();
    }

    @Override
    public void onClick(View view) {
        chooseVisible = true;
        if (itemClickListener == null){
            return;
        }
        // Hides the mark on the attached child found at index selectedPosition; the rebind at the
        // end redraws every bound row from selectedPosition anyway.
        View oldView = recyclerView.getChildAt(selectedPosition); // 旧位置的item
        if (oldView != null) {
            FolderViewHolder oldHolder = (FolderViewHolder)
                    recyclerView.getChildViewHolder(oldView);
            oldHolder.chooseView.setVisibility(View.GONE);
        }
        FolderViewHolder newHolder = (FolderViewHolder)
                recyclerView.getChildViewHolder(view);
        newHolder.chooseView.setVisibility(View.VISIBLE);
        // 位置可能为-1，需要判断
        int clickedPosition = recyclerView.getChildAdapterPosition(view);
        // On -1 the previous selection is kept and reported to the listener again.
        if (clickedPosition >= 0) {
            selectedPosition = clickedPosition;
        }
        itemClickListener.onItemClick(selectedPosition);
        // Rebinding all rows makes the marks match selectedPosition, whatever the direct
        // visibility changes above left behind.
        notifyDataSetChanged();

    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        private ImageView chooseView;

        private FolderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.folder_name);
            chooseView = itemView.findViewById(R.id.list_choose);
            // The outer adapter is the listener for every row, so one onClick serves the whole
            // list and finds the row from the clicked view.
            itemView.setOnClickListener(ConfigWifiListAdapter.this);
        }
    }

    /**
     * Rebinds every row so the change shows at once.
     */
    public void setChooseVisible(boolean visible){
        this.chooseVisible = visible;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

}
