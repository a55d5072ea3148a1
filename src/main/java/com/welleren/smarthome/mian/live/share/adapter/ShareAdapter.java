/*
 * Shows the users a device is shared with, one row per entry with a name and a delete button.
 * RecyclerView's onCreateViewHolder and onBindViewHolder pass the work to inflateViewHolder and
 * bindItem. A delete tap goes through notifyItemClicked to the listener given to
 * setOnItemClickListener, which receives the row position.
 */
package com.welleren.smarthome.mian.live.share.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.mian.live.share.ShareActivity;

import java.util.List;

public class ShareAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Backing list, read by position on every bind and sized by getItemCount; the adapter keeps a
     * reference to the caller's list.
     */
    private List<ShareActivity.AuthUser> shareUsers;
    /**
     * User id compared with each row's userId, so the viewer's own entry gets no delete button.
     */
    private String currentUser;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ShareViewHolder instances.
        bindItem((ShareViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ShareAdapter(Context context, List<ShareActivity.AuthUser> shareUsers, String currentUser) {
        this.context = context;
        this.shareUsers = shareUsers;
        this.currentUser = currentUser;
    }

    public ShareViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.recyclerview_share_item, parent, false);
        return new ShareViewHolder(view);
    }

    //数据绑定
    public void bindItem(ShareViewHolder holder, int position) {
        String name = shareUsers.get(position).name;
        String userId = shareUsers.get(position).userId;
        // Rows named "admin" or owned by currentUser hide delete. VISIBLE must be set again in the
        // else branch because a recycled holder may still carry GONE from an earlier row.
        if(name.equals("admin") || userId.equals(currentUser)) {
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.userName.setText(name);
        // The listener gets the position captured at bind time, unchanged.
        holder.deleteButton.setOnClickListener((view)-> notifyItemClicked(position,view));
    }


    private void notifyItemClicked(int position, View view) {
        // Taps made before any listener is set are dropped.
        if (listener != null)
            listener.onItemClick(position);
    }

    @Override
    public int getItemCount() {
        return shareUsers.size();
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {

        private TextView userName;
        private Button deleteButton;

        private ShareViewHolder(View view) {
            super(view);
            userName = view.findViewById(R.id.share_user);
            deleteButton = view.findViewById(R.id.share_delete);
        }
    }


    //接口回调
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
