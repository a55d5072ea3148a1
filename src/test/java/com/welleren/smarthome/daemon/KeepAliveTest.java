/*
 * Builds the keep-alive services by hand and follows what they start and stop through
 * Robolectric's service queues. With the ISFCMOK preference false, Service1, Service2, the
 * watchdog's end and AliveJobService all start the watchdog or DPS_Service. Once the flag is true,
 * the same job and a new Service1 stop both instead.
 */
package com.welleren.smarthome.daemon;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.dps.ppcs_api.DPS_Service;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.daemon.jni_daemon.Service1;
import com.welleren.smarthome.daemon.jni_daemon.Service2;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: while there is no Firebase token the services keep the DPS push service running, and stop it once there is. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /**
     * Drains Robolectric's queue of started-service intents, so each call returns only the
     * services started since the previous call.
     */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    /**
     * Drains the stopped-service queue in the same way.
     */
    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    @Test
    public void withoutATokenTheServicesStartDpsAndOnceThereIsOneTheyStopIt() {
        // The preference the services read. False plays the case with no token.
        new AppPreferences(app).put("ISFCMOK", false);
        // Called only to empty the queue, so the asserts that follow see nothing from the app's
        // startup.
        started();
        ServiceController<Service1> service1 = Robolectric.buildService(Service1.class).create();
        assertTrue(started().contains(WatchDogService.class.getName()));
        Robolectric.buildService(Service2.class).create(); // its twin in the second process
        assertTrue(started().contains(WatchDogService.class.getName()));

        ServiceController<WatchDogService> watchDog = Robolectric.buildService(WatchDogService.class).create();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Creating the watchdog leaves a pending job under WatchDogService.HASH_CODE, to be run by
        // AliveJobService.
        JobInfo job = scheduler.getPendingJob(WatchDogService.HASH_CODE);
        assertEquals(AliveJobService.class.getName(), job.getService().getClassName());
        AliveJobService aliveJob = Robolectric.buildService(AliveJobService.class).create().get();
        aliveJob.onStartJob(null); // the scheduler runs the job
        assertTrue(started().contains(DPS_Service.class.getName()));
        watchDog.destroy(); // the watchdog, when it ends, starts it again
        assertTrue(started().contains(DPS_Service.class.getName()));
        service1.destroy();

        // From here on the token counts as present. Re-running the same job now stops DPS_Service
        // and the watchdog instead of starting DPS.
        new AppPreferences(app).put("ISFCMOK", true);
        aliveJob.onStartJob(null);
        List<String> stopped = stopped();
        assertTrue(stopped.contains(DPS_Service.class.getName()));
        assertTrue(stopped.contains(WatchDogService.class.getName()));
        // A newly created Service1 also stops both services, and unlike before it starts no
        // watchdog.
        Robolectric.buildService(Service1.class).create();
        stopped = stopped();
        assertTrue(stopped.contains(DPS_Service.class.getName()));
        assertTrue(stopped.contains(WatchDogService.class.getName()));
        assertFalse(started().contains(WatchDogService.class.getName()));
    }
}
