/*
 * Renders one of three grids for a calendar picker from a list of RecoderCalendar entries: years,
 * the twelve months of a year, or a month's days under a weekday header row. The owner sets the
 * cell count and level with setCountAndType, the day offset with setFirstDayOffset and the
 * highlight with setSelectedDate, then refreshes. Each cell that has an entry stores that entry's
 * list index as its tag, and a tap forwards the index to the ItemClickListener.
 */
package com.welleren.smarthome.ui.customDialog.calendar;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.bean.RecoderCalendar;

import java.util.ArrayList;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder>  implements View.OnClickListener {

    private ArrayList<RecoderCalendar> items;
    /**
     * Number of cells, set by setCountAndType; it can differ from items.size(), because the month
     * and day grids contain cells that have no entry.
     */
    private int itemCount;
    /**
     * Cursor into items for the month and day grids. It advances each time a cell matches the
     * entry at the cursor and is reset only by setCountAndType. Cells must therefore be bound in
     * ascending position order after a reset, and entries must be sorted by month or day.
     */
    private int calendarIndex = 0;
    /**
     * Position of the last cell before day 1 in the day grid; a cell above it shows day position -
     * offset.
     */
    private int firstDayOffset;
    // 1 = years, 2 = months, 3 = days
    private int viewType;
    private CalendarAdapter.ItemClickListener itemClickListener;
    private RecyclerView recyclerView;
    /**
     * -1 means nothing is selected at that level.
     */
    private int selectedYear = -1;
    private int selectedMonth = -1;
    private int selectedDay = -1;

    @Override
    public CalendarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CalendarViewHolder holder, int position) {
        bindItemHolder(holder, position);
    }

    class CalendarViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ConstraintLayout panel;

        private CalendarViewHolder(View view) {
            super(view);

            dayText = view.findViewById(R.id.calendar_text);
            panel = view.findViewById(R.id.calendar_panel);
            // Only the text view listens, and its tag carries the entry index, so only taps on the
            // text are reported.
            dayText.setOnClickListener(CalendarAdapter.this);
        }
    }

    public CalendarAdapter(ArrayList<RecoderCalendar> items, RecyclerView recyclerView) {
        this.items = items;
        this.recyclerView = recyclerView;
    }

    public CalendarAdapter.CalendarViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_calendar, parent, false);
        return new CalendarAdapter.CalendarViewHolder(view);
    }

    public void bindItemHolder(final CalendarViewHolder holder, final int position) {

        // Holders are recycled, so every background, tag and the weekday bold is reset before
        // binding.
        holder.panel.setBackground(null);
        holder.dayText.setBackground(null);
        holder.dayText.getPaint().setFakeBoldText(false);
        holder.dayText.setTag(-1);

        if (viewType == 3) {
            // With the count that CalendarView sets, offset + 1 + days, the last cell shows the
            // last day of the month.
            if (position > firstDayOffset) {
                int day = position - firstDayOffset;
                holder.dayText.setText(String.valueOf(day));
                RecoderCalendar calendar = null;
                if (calendarIndex < items.size()) {
                    calendar = items.get(calendarIndex);
                }
                // Only days that have an entry get a round background and a tag; the others show
                // their number, but taps on them are ignored.
                if (calendar != null && calendar.day == day) {
                    if (calendar.year == selectedYear && calendar.month == selectedMonth && calendar.day == selectedDay) {
                        holder.dayText.setBackground(UiUtil.getContext().getResources().getDrawable(R.drawable.round_choose_drawable));
                    }
                    else {
                        holder.dayText.setBackground(UiUtil.getContext().getResources().getDrawable(R.drawable.round_drawable));
                    }
                    holder.dayText.setTag(calendarIndex);
                    calendarIndex++;
                }

            } else {
                // Positions 0–6 get weekday names starting on Monday; any further leading cells
                // get "" and stay blank.
                holder.dayText.setText(getWeekdayName(position));
                holder.dayText.getPaint().setFakeBoldText(true);
            }
        } else if (viewType == 1) {
            // In the year grid, items is indexed directly by position, so itemCount must not
            // exceed items.size().
            RecoderCalendar calendar = items.get(position);
            holder.dayText.setText(String.valueOf(calendar.year));
            if (calendar.year == selectedYear) {
                holder.panel.setBackground(UiUtil.getContext().getResources().getDrawable(R.drawable.rect_choose_drawable));
            }
            else {
                holder.panel.setBackground(UiUtil.getContext().getResources().getDrawable(R.drawable.rect_drawable));
            }
            holder.dayText.setTag(position);

        } else if (viewType == 2) {
            // Cells show months 1–12 by position; an entry with month m matches position m - 1.
            holder.dayText.setText(String.valueOf(position + 1));
            RecoderCalendar calendar = null;
            if (calendarIndex < items.size()) {
                calendar = items.get(calendarIndex);
            }
            if (calendar != null && calendar.month - 1 == position) {
                if (calendar.year == selectedYear && calendar.month == selectedMonth) {
                    holder.panel.setBackground(UiUtil.getContext().getResources().getDrawable(R.drawable.rect_choose_drawable));
                }
                else {
                    holder.panel.setBackground(UiUtil.getContext().getResources().getDrawable(R.drawable.rect_drawable));
                }
                holder.dayText.setTag(calendarIndex);
                calendarIndex++;
            }
        }
    }

    private String getWeekdayName(int position) {
        switch (position) {
            case 0:
                return UiUtil.getContext().getString(R.string.mon);
            case 1:
                return UiUtil.getContext().getString(R.string.tue);
            case 2:
                return UiUtil.getContext().getString(R.string.wed);
            case 3:
                return UiUtil.getContext().getString(R.string.thu);
            case 4:
                return UiUtil.getContext().getString(R.string.fri);
            case 5:
                return UiUtil.getContext().getString(R.string.sat);
            case 6:
                return UiUtil.getContext().getString(R.string.sun);
        }
        return "";
    }

    /**
     * Resetting calendarIndex here lets the next full bind start matching from the first entry.
     */
    public void setCountAndType(int count, int type) {
        itemCount = count;
        viewType = type;
        calendarIndex = 0;
    }

    /**
     * A zero argument means not given, and month and day are stored as -1 then. A new non-zero
     * year replaces all three values. Otherwise a changed non-zero month replaces month and day.
     * Otherwise a non-zero day replaces the day. Example: from 2020-5-10, (2020, 6, 0) gives month
     * 6 and day -1, and (2020, 5, 12) gives day 12.
     */
    public void setSelectedDate(int year, int month, int day) {
        if (selectedYear != year && year != 0) {
            selectedYear = year;
            if (month != 0) {
                selectedMonth = month;
            }
            else {
                selectedMonth = -1;
            }
            if (day != 0) {
                selectedDay = day;
            }
            else {
                selectedDay = -1;
            }
        }
        else if (selectedMonth != month && month != 0) {
            selectedMonth = month;
            if (day != 0) {
                selectedDay = day;
            }
            else {
                selectedDay = -1;
            }
        }
        else if (day != 0){
            selectedDay = day;
        }
    }

    public void setFirstDayOffset(int offset) {
        firstDayOffset = offset;
    }


    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The tag is an Integer set in every bindItemHolder call, -1 when the cell has no
            // entry.
            int position = (int) v.getTag();
            if (position != -1) {
                itemClickListener.onItemClick(position);
            }
        }
    }

    public void setOnItemClickListener(CalendarAdapter.ItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
