/*
 * A Robolectric test that starts the app and prints its first screen to standard output. It builds
 * MainActivity through the normal lifecycle and waits until either the empty-list view or the
 * device list is shown. It then walks the view tree and prints each visible text, and finally
 * prints the drawer menu titles on one line, separated by " | ".
 */
package com.welleren.smarthome;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welleren.smarthome.index.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (`mvn -q test -Dtest=AppLauncher`; the normal test run skips it):
 * Robolectric builds the App from the manifest, MainActivity opens as the launcher opens it, and
 * the texts on its first screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends when either view is shown, because the app shows one view or the other
        // depending on whether it has devices.
        TestSupport.waitFor("the device list", () -> activity.findViewById(R.id.main_no_data).isShown()
                || activity.findViewById(R.id.rv_device_list).isShown());
        System.out.println("== " + activity.getString(R.string.app_name) + ": first screen ==");
        print(activity.getWindow().getDecorView());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder drawer = new StringBuilder("drawer (menu button):");
        for (int i = 0; i < menu.size(); i++) {
            drawer.append(" | ").append(menu.getItem(i).getTitle());
        }
        System.out.println(drawer);
    }

    private static void print(View view) {
        // A hidden view is skipped together with all of its children, so only text a user could
        // see is printed.
        if (!view.isShown()) {
            return;
        }
        // A TextView with text is printed and not searched further. Buttons are TextViews, so
        // their labels are printed too, while an empty TextView prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
