/*
 * Calendar node for recordings. Its level is year, month or day, depending on which of month and
 * day are non-zero. It can hold child month or day nodes and the day's cloud files.
 */
package com.welleren.smarthome.bean;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class RecoderCalendar implements Comparable<RecoderCalendar> {
    public int year;
    public int month;
    public int day;
    public ArrayList<RecoderCalendar> mMonthList;
    public ArrayList<RecoderCalendar> mDayList;
    public ArrayList<CloudFile> mFileList;


    public RecoderCalendar(int year, int month, int day) {
        super();
        this.year = year;
        this.month = month;
        this.day = day;
    }


    public int getItemType() {
        int result;
        // A non-zero day wins, so (2020,5,3) is type 3, (2020,5,0) is type 2 and (2020,0,0) is
        // type 1.
        if (day != 0) {
            // day list item
            result = 3;
        } else if (month != 0) {
            // month list item
            result = 2;
        } else {
            // year list item
            result = 1;
        }
        return result;
    }


    @Override
    public int compareTo(@NonNull RecoderCalendar o) {
        int result;
        // The field compared depends on this node's level only, so nodes are expected to be of the
        // same level. (2020,5,3) against (2020,5,10) compares 3 with 10 and gives -1, ascending.
        if (this.day != 0) {
            result = Integer.compare(this.day, o.day);
        } else if (this.month != 0) {
            result = Integer.compare(this.month, o.month);
        } else {
            result = Integer.compare(this.year, o.year);
        }
        return result;
    }
}
