/*
 * Lets the user drill down from a list of years to a year's months and then to a month's days, and
 * step between adjacent months with the arrows. The view and its CalendarAdapter share
 * displayList, so each transition changes curItemType, resizes the grid, refills that list and
 * calls refreshAdapter. yearList, supplied by the owner, is the source for every level. When an
 * adjacent year has no months, the view shows a spinner and calls onYearNeeded; showDate refills
 * the grid afterwards. Picking a day is reported through onDateSelected.
 */
package com.welleren.smarthome.ui.customDialog.calendar;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.UiUtil;
import com.welleren.smarthome.bean.RecoderCalendar;
import com.welleren.smarthome.ui.ItemOffsetDecoration;

import java.util.ArrayList;
import java.util.Locale;

public class CalendarView extends CardView {
    private String tag = "CalendarView";
    RecyclerView recyclerView;
    TextView titleText;
    ImageView leftArrow;
    ImageView rightArrow;
    ProgressBar progressBar;
    private CalendarAdapter adapter;
    private GridLayoutManager layoutManager;
    // 1 = years, 2 = months, 3 = days
    private int curItemType;
    private CalendarListener listener;
    private ArrayList<RecoderCalendar> yearList;
    /**
     * The same instance is handed to the adapter in initViews, so clearing or filling it changes
     * what the adapter draws; every change must be followed by refreshAdapter.
     */
    private ArrayList<RecoderCalendar> displayList = new ArrayList<>();

    /**
     * Last arrow pressed, 0 for left and 1 for right, still readable through getCurArrow after a
     * move stopped to request a year.
     */
    private int curArrow;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Must be set before any navigation, since updateArrows, onTitleClick and switchAdjacentMonth
     * iterate it directly.
     */
    public void setYearList(ArrayList<RecoderCalendar> years) {
        yearList = years;
    }

    private void initViews() {
        View view = View.inflate(UiUtil.getContext(), R.layout.alert_calendar, this);
        recyclerView = view.findViewById(R.id.rv_device_list);
        titleText = view.findViewById(R.id.calendar_text);
        leftArrow = view.findViewById(R.id.arrow_left);
        rightArrow = view.findViewById(R.id.arrow_right);
        progressBar = view.findViewById(R.id.calendar_pro);

        leftArrow.setOnClickListener(v -> onLeftArrowClick(v));
        rightArrow.setOnClickListener(v -> onRightArrowClick(v));
        titleText.setOnClickListener(v -> onTitleClick(v));
        adapter = new CalendarAdapter(displayList, recyclerView);
        adapter.setOnItemClickListener(position -> onItemClick(position));
        recyclerView.setAdapter(adapter);
        // Seven columns fit the day grid; the month and year grids switch to four.
        layoutManager = new GridLayoutManager(UiUtil.getContext(), 7);
        recyclerView.setLayoutManager(layoutManager);
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(UiUtil.getContext(), R.anim.grid_layout_animation_scale);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(UiUtil.dpToPx(3.0F)));
    }

    private void onLeftArrowClick(View view) {
        curArrow = 0;
        switchAdjacentMonth(curArrow);
    }

    private void onRightArrowClick(View view) {
        curArrow = 1;
        switchAdjacentMonth(curArrow);
    }

    private void onTitleClick(View view) {
        // The year level is the top, so a title tap there does nothing; the same holds before any
        // date is shown.
        if (displayList.size() == 0 || curItemType == 1) {
            return;
        }
        layoutManager.setSpanCount(4);
        // The first entry, a day in the day grid or a month in the month grid, supplies the year
        // being shown.
        RecoderCalendar curCalendar = displayList.get(0);
        if (curItemType == 3) {
            curItemType = 2;
            adapter.setCountAndType(12, curItemType);
            displayList.clear();
            for (RecoderCalendar calendar : yearList) {
                if (calendar.year == curCalendar.year) {
                    displayList.addAll(calendar.mMonthList);
                    break;
                }
            }
            titleText.setText(String.valueOf(curCalendar.year));

        } else if (curItemType == 2) {
            displayList.clear();
            displayList.addAll(yearList);
            curItemType = 1;
            adapter.setCountAndType(displayList.size(), curItemType);
            // Example: years 2019 to 2022 give the title "2019 - 2022"; a single year shows just
            // that year.
            String text = (displayList.size() > 1) ? displayList.get(0).year + " - " + displayList.get(displayList.size() - 1).year : String.valueOf(curCalendar.year);
            titleText.setText(text);
        }
        refreshAdapter();

        // The arrows only step between months, so they are hidden at the month and year levels.
        rightArrow.setVisibility(GONE);
        leftArrow.setVisibility(GONE);
    }

    private void onItemClick(int position) {
        // position is the entry index taken from the cell's tag, not the grid position.
        RecoderCalendar calendar = displayList.get(position);
        setChooseDate(calendar);
        if (curItemType == 1) {
            layoutManager.setSpanCount(4);
            curItemType = 2;
            adapter.setCountAndType(12, curItemType);
            // Months not loaded yet: the level switches to months, but the grid is not refreshed.
            // The spinner stays until refreshAdapter runs, for example through showDate.
            if (calendar.mMonthList == null || calendar.mMonthList.size() == 0) {
                if (listener != null) {
                    setLoading(true);
                    listener.onYearNeeded(calendar.year);
                }
            } else {
                displayList.clear();
                displayList.addAll(calendar.mMonthList);
                refreshAdapter();
                titleText.setText(String.valueOf(calendar.year));
            }
        } else if (curItemType == 2) {
            titleText.setText(String.format(Locale.getDefault(), "%d-%d", calendar.year, calendar.month));
            layoutManager.setSpanCount(7);
            // Example: if getDayOfWeek returns 2 for a 31-day month, the count is 31 + 6 + 2 = 39
            // and the offset is 7. Cells 0–6 are then weekday names, cell 7 is blank and day 1
            // lands on cell 8.
            int days = DeviceUtils.getDaysInMonth(calendar.year, calendar.month);
            int firstDayIndex = DeviceUtils.getDayOfWeek(calendar.year, calendar.month - 1, 1);
            curItemType = 3;
            adapter.setCountAndType(days + 6 + firstDayIndex, curItemType);
            adapter.setFirstDayOffset(firstDayIndex + 5);
            displayList.clear();
            displayList.addAll(calendar.mDayList);
            refreshAdapter();
            updateArrows(calendar);
        } else if (curItemType == 3 && listener != null) {
            listener.onDateSelected(calendar);
        }
    }

    /**
     * A month entry (item type 2) opens its day grid and a year entry (item type 1) opens its
     * month grid. The final refresh also hides the loading spinner.
     */
    public void showDate(RecoderCalendar calendar) {
        displayList.clear();
        if (calendar.getItemType() == 2) {
            int days = DeviceUtils.getDaysInMonth(calendar.year, calendar.month);
            int firstDayIndex = DeviceUtils.getDayOfWeek(calendar.year, calendar.month - 1, 1);
            curItemType = 3;
            adapter.setCountAndType(days + 6 + firstDayIndex, curItemType);
            adapter.setFirstDayOffset(firstDayIndex + 5);
            layoutManager.setSpanCount(7);
            displayList.addAll(calendar.mDayList);
            titleText.setText(String.format(Locale.getDefault(), "%d-%d", calendar.year, calendar.month));
            updateArrows(calendar);
        } else if (calendar.getItemType() == 1) {
            curItemType = 2;
            layoutManager.setSpanCount(4);
            adapter.setCountAndType(12, curItemType);
            displayList.addAll(calendar.mMonthList);
            titleText.setText(String.valueOf(calendar.year));
            leftArrow.setVisibility(GONE);
            rightArrow.setVisibility(GONE);
        }
        refreshAdapter();
    }

    /**
     * Finds the month with indexOf in its year's month list. The left arrow is hidden only on the
     * first month of the first year, and the right arrow only on the last month of the last year.
     */
    public void updateArrows(RecoderCalendar calendar) {
        int size = yearList.size();
        for (int i = 0; i < size; i++) {
            RecoderCalendar curCalendar = yearList.get(i);
            if (curCalendar.year != calendar.year) {
                continue;
            }

            int curIndex = curCalendar.mMonthList.indexOf(calendar);
            int count = curCalendar.mMonthList.size();

            if (!(curIndex == 0 && i == 0)) {
                leftArrow.setVisibility(VISIBLE);
            }
            else {
                leftArrow.setVisibility(GONE);
            }

            if (!(curIndex == count - 1 && i == size - 1)) {
                rightArrow.setVisibility(VISIBLE);
            }
            else {
                rightArrow.setVisibility(GONE);
            }

            break;
        }
    }

    /**
     * Only forwards the date to the adapter; the highlight appears at the next refresh.
     */
    public void setChooseDate(RecoderCalendar calendar) {
        if (adapter != null) {
            adapter.setSelectedDate(calendar.year, calendar.month, calendar.day);
        }
    }

    private void switchAdjacentMonth(int direction) {
        // The arrows work only on the day grid.
        if (displayList.size() == 0 || curItemType != 3) {
            return;
        }

        // Both arrows are made visible first, and each is hidden below only when the move reaches
        // the first or last month overall.
        rightArrow.setVisibility(VISIBLE);
        leftArrow.setVisibility(VISIBLE);

        // The current month is located by the year and month of the first day entry.
        RecoderCalendar calendar = displayList.get(0);
        int size = yearList.size();
        for (int i = 0; i < size; i++) {
            RecoderCalendar curCalendar = yearList.get(i);
            if (curCalendar.year == calendar.year) {
                int monthCount = curCalendar.mMonthList.size();
                for (int j = 0; j < monthCount; j++) {
                    RecoderCalendar monthCalendar = curCalendar.mMonthList.get(j);
                    if (monthCalendar.month == calendar.month) {
                        RecoderCalendar nextCalendar = null;
                        if (direction == 0) {
                            // Moving to, or already on (no move then), the first month of the
                            // first year: the left arrow is hidden.
                            if (j - 1 <= 0 && i == 0) {
                                leftArrow.setVisibility(GONE);
                            }
                            if (j > 0) {
                                nextCalendar = curCalendar.mMonthList.get(j - 1);
                            }
                            else if (i > 0) {
                                RecoderCalendar preCalendar = yearList.get(i - 1);
                                if (preCalendar.mMonthList == null || preCalendar.mMonthList.size() == 0) {
                                    // The previous year has no months yet, so the move stops here
                                    // with the spinner on, and curArrow records the direction.
                                    setLoading(true);
                                    listener.onYearNeeded(preCalendar.year);
                                    return;
                                }

                                nextCalendar = preCalendar.mMonthList.get(preCalendar.mMonthList.size() - 1);
                                // The previous year's only month is both its first and its last,
                                // so if that year is the first one, the left arrow is hidden too.
                                if (preCalendar.mMonthList.size() == 1 && i - 1 == 0) {
                                    leftArrow.setVisibility(GONE);
                                }
                            }
                        }
                        else {
                            // Example: with 12 months in the last year and j = 10, the move goes
                            // to index 11, the last month, so the right arrow is hidden.
                            if (j + 1 == monthCount - 1 && i + 1 == size) {
                                rightArrow.setVisibility(GONE);
                            }
                            if (j < monthCount - 1) {
                                nextCalendar = curCalendar.mMonthList.get(j + 1);
                            }
                            else if (i < size - 1){
                                RecoderCalendar nextYearCalendar = yearList.get(i + 1);
                                if (nextYearCalendar.mMonthList == null || nextYearCalendar.mMonthList.size() == 0) {
                                    setLoading(true);
                                    listener.onYearNeeded(nextYearCalendar.year);
                                    return;
                                }

                                nextCalendar = nextYearCalendar.mMonthList.get(0);
                                // Mirrors the left-side check: the next year's single month is the
                                // final one when that year is the last one.
                                if (nextYearCalendar.mMonthList.size() == 1 && i + 1 == size - 1) {
                                    rightArrow.setVisibility(GONE);
                                }
                            }
                        }

                        // nextCalendar stays null at the very first or last month, and the grid is
                        // then left as it is.
                        if (nextCalendar != null) {
                            layoutManager.setSpanCount(7);
                            int days = DeviceUtils.getDaysInMonth(nextCalendar.year, nextCalendar.month);
                            int firstDayIndex = DeviceUtils.getDayOfWeek(nextCalendar.year, nextCalendar.month - 1, 1);
                            curItemType = 3;
                            adapter.setCountAndType(days + 6 + firstDayIndex, curItemType);
                            adapter.setFirstDayOffset(firstDayIndex + 5);
                            displayList.clear();
                            displayList.addAll(nextCalendar.mDayList);
                            refreshAdapter();
                            titleText.setText(String.format(Locale.getDefault(), "%d-%d", nextCalendar.year, nextCalendar.month));
                        }
                        return;
                    }
                }
            }
        }
    }

    private void refreshAdapter() {
        // Clearing the loading state here also re-enables the arrows and shows the grid again.
        setLoading(false);
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    private void setLoading(boolean loading) {
        if (loading) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // INVISIBLE keeps the grid's space, so the card does not change size while loading; a
            // grid that is already GONE stays GONE.
            if (recyclerView.getVisibility() != GONE) {
                recyclerView.setVisibility(INVISIBLE);
            }
            rightArrow.setEnabled(false);
            rightArrow.setClickable(false);
            leftArrow.setEnabled(false);
            leftArrow.setClickable(false);
        } else {
            if (progressBar.getVisibility() != GONE) {
                progressBar.setVisibility(GONE);
            }
            if (recyclerView.getVisibility() != VISIBLE) {
                recyclerView.setVisibility(VISIBLE);
            }
            rightArrow.setEnabled(true);
            rightArrow.setClickable(true);
            leftArrow.setEnabled(true);
            leftArrow.setClickable(true);
        }
    }

    public int getCurArrow() {
        return curArrow;
    }

    public int getCurItemType() {
        return curItemType;
    }

    public CalendarView setListener(CalendarListener listener) {
        this.listener = listener;
        return this;
    }

    public interface CalendarListener {
        void onYearNeeded(int year);
        void onDateSelected(RecoderCalendar date);
    }
}
