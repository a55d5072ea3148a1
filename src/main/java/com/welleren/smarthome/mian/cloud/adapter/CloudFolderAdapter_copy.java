/*
 * Shows a list of folder names, one row per string, and marks one row as selected with a choose
 * icon. Each row view is wired in its holder to this adapter's onClick. onClick finds the clicked
 * row's position through the RecyclerView passed to the constructor, stores it as the selection
 * and reports it to the listener. It then rebinds every row so only the new selection shows the
 * icon.
 */
package com.welleren.smarthome.mian.cloud.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;

import java.util.ArrayList;

public class CloudFolderAdapter_copy extends RecyclerView.Adapter implements View.OnClickListener {
    private ArrayList<String> folderNames;
    private RecyclerView recyclerView;
    /**
     * Starts at 0, so the first folder shows as chosen until a click changes it.
     */
    private int selectedPosition;
    private OnItemClickListener listener;

    public CloudFolderAdapter_copy(ArrayList<String> folderNames, RecyclerView recyclerView) {
        this.folderNames = folderNames;
        this.recyclerView = recyclerView;
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_video_folder_item, parent, false);
        return new FolderViewHolder(v);
    }

    public void bindViewHolder(FolderViewHolder holder, int position) {
        // Both branches set visibility because a recycled holder may still show the icon from the
        // row it displayed before.
        if (selectedPosition == position) {
            holder.chooseIcon.setVisibility(View.VISIBLE);
        } else {
            holder.chooseIcon.setVisibility(View.GONE);
        }
        String folderName = folderNames.get(position);
        holder.folderName.setText(folderName);
    }

    @Override
    public int getItemCount() {
        return folderNames.size();
    }

    @Override
    public void onClick(View view) {
        // With no listener registered, clicks neither change the selection nor refresh the list.
        if (listener != null) {
            selectedPosition = recyclerView.getChildAdapterPosition(view);
            listener.onItemClick(selectedPosition);
            // Refreshes all rows, because both the old and the new selected row need their icon
            // changed.
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderViewHolder) holder, position);
    }
    class FolderViewHolder extends RecyclerView.ViewHolder {
        private TextView folderName;
        private ImageView chooseIcon;

        private FolderViewHolder(View itemView) {
            super(itemView);
            folderName = itemView.findViewById(R.id.folder_name);
            chooseIcon = itemView.findViewById(R.id.list_choose);
            // Every row shares this one adapter as its click listener, so onClick tells rows apart
            // by adapter position, not by holder.
            itemView.setOnClickListener(CloudFolderAdapter_copy.this);
        }
    }
}
