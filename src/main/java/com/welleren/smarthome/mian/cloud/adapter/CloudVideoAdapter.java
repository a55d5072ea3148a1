/*
 * Lists recorded cloud video files as cards. Each card shows the file's start time, an optional
 * length and a type label with a matching icon, and one selected card gets a gray background. Row
 * clicks reach this adapter, which takes the row position from the RecyclerView, stores it in
 * selectedPosition and reports it to the listener. It then refreshes all rows so the highlight
 * moves. resetSelection puts the highlight back on the first row without refreshing, so the change
 * shows only on the next rebind.
 */
package com.welleren.smarthome.mian.cloud.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.bean.CloudFile;

import java.util.ArrayList;
import java.util.Locale;

public class CloudVideoAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Public and starting at 0, so the first card is highlighted until a click or a direct
     * assignment changes it.
     */
    public int selectedPosition;
    private ArrayList<CloudFile> files;
    private OnItemClickListener listener;
    private RecyclerView recyclerView;

    public CloudVideoAdapter(ArrayList<CloudFile> files, RecyclerView recyclerView) {
        this.files = files;
        this.recyclerView = recyclerView;
    }

    public void resetSelection() {
        selectedPosition = 0;
    }

    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_video_card_item, parent, false);
        return new VideoViewHolder(v);
    }

    public void bindViewHolder(VideoViewHolder holder, int position) {
        if (selectedPosition == position) {
            // Both branches set a color because recycled holders keep the background of the row
            // they showed before.
            holder.itemView.setBackgroundColor(UiUtil.getContext().getResources().getColor(R.color.gray));
        } else {
            holder.itemView.setBackgroundColor(UiUtil.getContext().getResources().getColor(R.color.transparent));
        }

        CloudFile item = files.get(position);
        // recTime must hold at least six characters, read as hhmmss. For example, "093015" shows
        // as " 09:30:15". A shorter string throws from substring.
        String hour = item.recTime.substring(0, 2);
        String min = item.recTime.substring(2, 4);
        String sec = item.recTime.substring(4, 6);

        holder.recTimeText.setText(" " + hour + ":" + min + ":" + sec);
        // An empty recLength hides both the value and its label. Any other value must parse as
        // whole seconds in formatDuration.
        if (item.recLength.equals("")) {
            holder.recLengthText.setVisibility(View.GONE);
            holder.lengthText.setVisibility(View.GONE);
        } else {
            holder.recLengthText.setVisibility(View.VISIBLE);
            holder.lengthText.setVisibility(View.VISIBLE);
            holder.recLengthText.setText(formatDuration(item.recLength));
        }

        // Maps recType to a label and an icon. Type 1 pairs the push_type_4 label with the
        // push_type_3 image.
        if (item.recType == -1) {
            holder.recTypeText.setText(R.string.liveplayer_record);
            holder.recImage.setImageResource(R.drawable.rec_log);
        } else if (item.recType == 0) {
            holder.recTypeText.setText(R.string.push_type_0);
            holder.recImage.setImageResource(R.drawable.push_type_0);
        } else if (item.recType == 1) {
            holder.recTypeText.setText(R.string.push_type_4);
            holder.recImage.setImageResource(R.drawable.push_type_3);
        } else if (item.recType == 2) {
            holder.recTypeText.setText(R.string.push_type_2);
            holder.recImage.setImageResource(R.drawable.push_type_2);
        } else if (item.recType == 3) {
            holder.recTypeText.setText(R.string.device_Alarm);
            holder.recImage.setImageResource(R.drawable.device_alarm);
        }
    }

    /**
     * Turns a count of seconds into mm:ss, padding each part below 10 with a zero. For example,
     * "125" gives minute 2 and second 5, so "02:05". Minutes are not capped, so "3725" gives
     * "62:05". Non-numeric input throws from parseInt.
     */
    private String formatDuration(String duration) {
        String min;
        String sec;
        int len = Integer.parseInt(duration);
        int minute = len / 60;
        // Same result as len % 60 for non-negative lengths.
        int second = len - minute * 60;

        if (minute < 10) {
            min = String.format(Locale.getDefault(), "0%d", minute);
        } else {
            min = String.format(Locale.getDefault(), "%d", minute);
        }

        if (second < 10) {
            sec = String.format(Locale.getDefault(), "0%d", second);
        } else {
            sec = String.format(Locale.getDefault(), "%d", second);
        }

        return String.format("%s:%s", min, sec);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onClick(View view) {
        // Clicks change the selection only when a listener is set.
        if (listener != null) {
            selectedPosition = recyclerView.getChildAdapterPosition(view);
            listener.onItemClick(selectedPosition);
            // Redraws every row so the previous card loses its gray background and the new one
            // gains it.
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
        return createVideoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VideoViewHolder) holder, position);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView recTimeText;
        private TextView recLengthText;
        private TextView lengthText;
        private TextView recTypeText;
        private ImageView recImage;

        private VideoViewHolder(View itemView) {
            super(itemView);
            recTimeText = itemView.findViewById(R.id.rec_time);
            recLengthText = itemView.findViewById(R.id.rec_len);
            lengthText = itemView.findViewById(R.id.len);
            recTypeText = itemView.findViewById(R.id.rec_type);
            recImage = itemView.findViewById(R.id.rec_img);
            // All holders share this adapter as their click listener. onClick identifies the row
            // from the view's adapter position.
            itemView.setOnClickListener(CloudVideoAdapter.this);
        }
    }
}
