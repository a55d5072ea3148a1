/*
 * Carries the file list, the start bounds for the enter animation and the starting index into
 * FileActivity through an Intent as a Parcelable. The list is sent with Java serialization, so
 * LocalFileSection and its contents must be Serializable. The count it reports leaves out trailing
 * entries that have no file path, and the pager uses that count as its page total.
 */
package com.welleren.smarthome.file.activity.mode;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.welleren.smarthome.bean.LocalFileSection;

import java.util.ArrayList;
import java.util.List;

public class BrowseInfo implements Parcelable {
    private ArrayList<LocalFileSection> sections;
    private Rect startBounds;
    private int currentIndex = -1;
    private int count = 0;

    private BrowseInfo(List<LocalFileSection> sections, Rect startBounds, int currentIndex) {
        // Copies the caller's list into a new ArrayList, so later changes to the caller's list
        // don't alter the browsed entries.
        this.sections = new ArrayList<>(sections);
        this.startBounds = startBounds;
        this.currentIndex = currentIndex;
        this.count = sections.size();
        // 末尾没有文件路径的条目不计入数量
        for (int i = sections.size() - 1; i >= 0; --i) {
            LocalFileSection section = sections.get(i);
            if (section.t.filePath != null) {
                break;
            }
            count--;
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other breaks restoring.
     */
    protected BrowseInfo(Parcel in) {
        this.sections = (ArrayList<LocalFileSection>) in.readSerializable();
        this.startBounds = in.readParcelable(Rect.class.getClassLoader());
        this.currentIndex = in.readInt();
        this.count = in.readInt();
    }

    public static BrowseInfo create(List<LocalFileSection> sections, Rect startBounds, int currentIndex) {
        return new BrowseInfo(sections, startBounds, currentIndex);
    }

    public List<LocalFileSection> getSections() {
        return sections;
    }

    public Rect getStartBounds() {
        return startBounds;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getCount() {
        // A null or empty list reports 0 whatever count holds.
        return sections == null || sections.size() <= 0 ? 0 : count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(sections);
        dest.writeParcelable(startBounds, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeInt(currentIndex);
        dest.writeInt(count);
    }

    public static final Creator<BrowseInfo> CREATOR = new Creator<BrowseInfo>() {
        @Override
        public BrowseInfo createFromParcel(Parcel in) {
            return new BrowseInfo(in);
        }

        @Override
        public BrowseInfo[] newArray(int size) {
            return new BrowseInfo[size];
        }
    };
}
