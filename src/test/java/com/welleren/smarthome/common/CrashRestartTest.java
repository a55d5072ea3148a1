/*
 * Crashes a thread with an uncaught exception and then reads the outcome from Robolectric's
 * shadows: an alarm that starts MainActivity within half a second, and a recorded kill of this
 * process. A temporary security manager stands between the crash handling and the JVM's exit.
 */
package com.welleren.smarthome.common;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /**
     * A thread of the app dies of an exception nobody catches. Robolectric records the kill of the
     * process; the System.exit after it is refused here (a security manager that allows all else),
     * so the test JVM lives on.
     */
    @Test
    public void anUncaughtExceptionArmsTheRestartOfTheMainScreen() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        System.setSecurityManager(new SecurityManager() {
            // The empty checkPermission lets every other check pass, including the finally block's
            // removal of this manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // This is thrown on the crashing thread. The JVM ignores anything an
                // uncaught-exception handler throws, so that thread simply ends.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            crashing.start();
            // The handler runs on the crashing thread before that thread ends, so join returns
            // only after the alarm and the kill have been recorded.
            crashing.join();
        } finally {
            System.setSecurityManager(null);
        }

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(shadowOf(restart.operation).isActivityIntent());
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // This is only an upper bound: a trigger time already in the past passes as well.
        assertTrue(restart.getTriggerAtMs() - System.currentTimeMillis() <= 500);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
