/*
 * Binds the popup menu rows into a RecyclerView. Each row shows the item's icon and label over a
 * pressed-state background chosen by its place in the list. A row click dismisses the owning popup
 * and then reports the row's position to the listener set through setOnMenuItemClickListener; with
 * no listener set, clicks do nothing. The items list is the one the popup owns and fills.
 */
package com.welleren.smarthome.index.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;

import java.util.List;

public class TRMenuAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<MenuItem2> items;
    private MenuPopup.OnMenuItemClickListener itemClickListener;
    private MenuPopup popupMenu;

    public TRMenuAdapter(Context context, MenuPopup popupMenu, List<MenuItem2> items) {
        this.context = context;
        this.popupMenu = popupMenu;
        this.items = items;
    }

    public void setItems(List<MenuItem2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public MenuViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.trm_item_popup_menu_list, parent, false);
        return new MenuViewHolder(view);
    }

    /**
     * Position 0 gets the top background, the last row gets the bottom one, and every other row
     * gets the middle one; with a single item, the top background is used. Negative icon ids
     * become 0, which sets no image.
     */
    public void bindItemView(MenuViewHolder holder, int position) {
        MenuItem2 item = this.items.get(position);
        holder.icon.setVisibility(View.VISIBLE);
        int resource = item.getIcon();
        holder.icon.setImageResource(resource < 0 ? 0 : resource);
        holder.title.setText(item.getLabel());
        if (position == 0) {
            holder.container.setBackgroundDrawable(createStateBackground(this.context, -1, R.drawable.trm_popup_top_pressed));
        } else if (position == this.items.size() - 1) {
            holder.container.setBackgroundDrawable(createStateBackground(this.context, -1, R.drawable.trm_popup_bottom_pressed));
        } else {
            holder.container.setBackgroundDrawable(createStateBackground(this.context, -1, R.drawable.trm_popup_middle_pressed));
        }
        // The position is read at bind time and captured by the click listener, so a click reports
        // the position this row had when it was bound.
        final int adapterPosition = holder.getAdapterPosition();
        holder.container.setOnClickListener(view -> {
            TRMenuAdapter.this.onItemClick(adapterPosition, view);
        });
    }

    private void onItemClick(int position, View view) {
        if (this.itemClickListener != null) {
            // Dismissing first starts restoring the window alpha before the listener reacts to the
            // chosen position.
            this.popupMenu.dismiss();
            this.itemClickListener.onMenuItemClick(position);
        }
    }

    /**
     * Builds a background that shows the pressed drawable while touched and the normal one
     * otherwise; -1 for either id means no drawable for that state. The pressed entry is added
     * first because a StateListDrawable uses the first entry that matches, and the empty state set
     * matches every state.
     */
    private StateListDrawable createStateBackground(Context context, int normal, int pressed) {
        StateListDrawable bg = new StateListDrawable();
        Drawable normalDrawable = normal == -1 ? null : context.getResources().getDrawable(normal);
        Drawable pressedDrawable = pressed == -1 ? null : context.getResources().getDrawable(pressed);
        bg.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        bg.addState(new int[0], normalDrawable);
        return bg;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((MenuViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.items == null ? 0 : this.items.size();
    }

    public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The row's root view is the container that takes the background and the click.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;
        ImageView icon;
        TextView title;

        MenuViewHolder(View itemView) {
            super(itemView);
            this.container = (ViewGroup) itemView;
            this.icon = itemView.findViewById(R.id.trm_menu_item_icon);
            this.title = itemView.findViewById(R.id.trm_menu_item_text);
        }
    }
}
