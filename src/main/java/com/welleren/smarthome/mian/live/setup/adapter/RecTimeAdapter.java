/*
 * Shows each string as a checkable row, checks only the row whose index equals selectedPosition,
 * and reports taps by position through the listener. The adapter never changes selectedPosition
 * itself, so a caller that moves the check must set it and ask for a rebind.
 */
package com.welleren.smarthome.mian.live.setup.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.welleren.smarthome.R;

/**
 * Single-choice list over a fixed String array. Only the row at selectedPosition (the device's
 * value) is checked; a tap passes the row's position to the listener and leaves the check where it is.
 */
public class RecTimeAdapter extends RecyclerView.Adapter<RecTimeAdapter.RecTimeHolder> {

    /**
     * Starts at 0, so row 0 is checked until the caller sets it; a value outside 0..items.length-1
     * checks no row.
     */
    public int selectedPosition;
    private String[] items;
    private RecyclerView recyclerView;
    private OnItemClickListener listener;

    public RecTimeAdapter(String[] items, RecyclerView recyclerView) {
        this.items = items;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecTimeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(recyclerView.getContext())
                .inflate(R.layout.recyclerview_rec_time_item, parent, false);
        return new RecTimeHolder(view);
    }

    @Override
    public void onBindViewHolder(RecTimeHolder holder, int position) {
        holder.label.setText(items[position]);
        holder.label.setChecked(position == selectedPosition);
        // The position is read at tap time, not taken from the bind, since rows can move without
        // being bound again.
        holder.label.setOnClickListener(view -> onItemClick(holder.getAdapterPosition()));
    }

    private void onItemClick(int position) {
        // A holder that is being removed reports NO_POSITION; such taps are dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (listener != null) {
            listener.onItemClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class RecTimeHolder extends RecyclerView.ViewHolder {
        private CheckedTextView label;

        private RecTimeHolder(View view) {
            super(view);
            label = view.findViewById(R.id.rec_time_item);
        }
    }
}
