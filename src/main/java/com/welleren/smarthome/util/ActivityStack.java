/*
 * Lazily created singleton registry that maps integer ids to Activity instances, holding at most
 * one Activity per id.
 */
package com.welleren.smarthome.util;

import android.app.Activity;
import android.util.SparseArray;

public class ActivityStack {

    private final SparseArray<Activity> activities = new SparseArray<>();

    private static ActivityStack instance = null;

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }

        return instance;
    }

    private ActivityStack() {
    }

    /**
     * An id that is already held has its previous Activity finished before the new one replaces
     * it; for example, adding a second screen under id 5 closes the first.
     */
    public void addActivity(int id, Activity activity) {
        Activity old = activities.get(id);
        if (old != null) {
            old.finish();
        }

        activities.put(id, activity);
    }

    public Activity getActivity(int id) {
        return activities.get(id);
    }

    /**
     * Returns the removed Activity, or null when the id was not registered; the Activity itself is
     * not finished.
     */
    public Activity removeActivity(int id) {
        Activity activity = getActivity(id);
        if (activity != null) {
            activities.remove(id);
        }

        return activity;
    }
}
