/*
 * Opens the help page through MainActivity's drawer and checks the two screens its entries start:
 * a nine-page first-use guide and a list of questions that expand and collapse. tap clicks an
 * entry, asserts which activity its intent targets and returns that intent, so each test builds
 * the screen from the same intent the page sent.
 */
package com.welleren.smarthome.help;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.help.first.FirstUserActivity;
import com.welleren.smarthome.help.problem.ProblemActivity;
import com.welleren.smarthome.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private MainActivity main;

    @Before
    public void openHelpPage() {
        TestSupport.resetProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.tapDrawer(main, R.id.nav_help);
    }

    private Intent tap(int id, Class<?> screen) {
        main.findViewById(id).performClick();
        // Robolectric records started activities instead of launching them; this takes the latest
        // recorded intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void theFirstUseGuideShowsNinePages() {
        FirstUserActivity guide = Robolectric.buildActivity(FirstUserActivity.class, tap(R.id.text_help_first, FirstUserActivity.class)).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        assertEquals(9, pager.getAdapter().getCount());
        // Jumping to index 8, the ninth and last page, without animation and then idling the main
        // looper lets the pager lay that page out before its last child is checked.
        pager.setCurrentItem(8, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pager.getChildAt(pager.getChildCount() - 1) instanceof ImageView);
    }

    @Test
    public void eachQuestionOpensAndCloses() {
        ProblemActivity questions = Robolectric.buildActivity(ProblemActivity.class, tap(R.id.text_help_problem, ProblemActivity.class)).setup().get();
        for (int id : new int[]{R.id.help_since_the_launch, R.id.help_speak}) {
            View block = questions.findViewById(id);
            TextView text = block.findViewById(R.id.expandable_text);
            View button = block.findViewById(R.id.expand_collapse);
            assertEquals(View.VISIBLE, button.getVisibility());
            // The height before any click is the collapsed baseline that both later checks compare
            // against.
            int collapsed = block.getHeight();

            button.performClick();
            // Advancing the main looper 400 ms lets delayed work posted by the click run before
            // the height is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue("opened", block.getHeight() > collapsed);

            // Tapping the text itself, not the button, must bring the block back to exactly its
            // starting height.
            text.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals("closed", collapsed, block.getHeight());
        }
    }
}
