/*
 * Lets a video page start only when it is the page the viewer opened on, and ends playback through
 * stop or release; release also drops the click listener, while stop keeps it, so a stopped page
 * can still be tapped.
 */
package com.welleren.smarthome.file.activity.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * One video page of the viewer. A page plays only once it is selected, or at once when it is the
 * page the viewer opened with (setFirst).
 */
public class FileVideoView extends VideoView {

    public FileVideoView(Context context) {
        super(context);
    }

    /**
     * Starts the page the viewer opened with, since no page change starts it.
     */
    public void setFirst(boolean first) {
        if (first) {
            start();
        }
    }

    public void stop() {
        stopPlayback();
    }

    /**
     * Called when the pager drops the page: the player is released and the click listener, which
     * holds the activity, is cleared.
     */
    public void release() {
        stopPlayback();
        setOnClickListener(null);
    }
}
