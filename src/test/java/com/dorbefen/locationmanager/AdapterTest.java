/*
 * Robolectric tests that drive the BackgroundGeolocation singleton end to end. A test queues a
 * job, waits for the startService intent it produces, builds and starts
 * BackgroundGeolocationService from that intent by hand, then waits on the job's callback. Because
 * jobs run on the library's own executor thread, the tests poll in 10 ms steps, up to 500 times,
 * instead of asserting at once. Tests that reach the location store catch the resulting failure
 * through the default uncaught-exception handler and check its stack trace for the expected
 * classes.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Waits for the intent that the library sent to startService.
    static Intent startedService(Application app) throws InterruptedException {
        // 500 tries of 10 ms give the executor about five seconds to call startService before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            // Robolectric records started services instead of running them, so each test builds
            // the service itself.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no service started");
    }

    @Test
    public void configureStartsTheServiceAndAnswersWithTheState() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        Callback callback = new Callback();
        geolocation.configure(new JSONObject("{\"enabled\": true, \"schedulerEnabled\": true}"), callback);

        Intent intent = startedService(app);
        assertEquals(BackgroundGeolocationService.class.getName(), intent.getComponent().getClassName());
        // startCommand runs onStartCommand, which sets the started flag and posts StartedEvent.
        Robolectric.buildService(BackgroundGeolocationService.class, intent).create().startCommand(0, 1);

        JSONObject state = (JSONObject) callback.await().success;
        assertTrue(state.getBoolean("enabled"));
        // a config without the scheduler's key turns the scheduler off
        assertEquals(false, state.getBoolean("schedulerEnabled"));
        // isStarted is static, so it reflects the service just built by hand.
        assertTrue(BackgroundGeolocationService.isStarted());
    }

    @Test
    public void startWhileTheServiceRunsAnswersAtOnce() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        Callback first = new Callback();
        geolocation.start(first);
        Robolectric.buildService(BackgroundGeolocationService.class, startedService(app)).create().startCommand(0, 1);
        first.await();

        Callback second = new Callback();
        geolocation.start(second);
        assertNotNull(second.await().success);
        // While the service is started, a second start answers without calling startService again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWithALocationInTheLaunchingIntentStoresItAndStartsTheService() throws Exception {
        Fresh.geolocation();
        // the extra's name is a hidden literal
        Intent launch = new Intent().putExtra("", "{\"uuid\": \"a\"}");
        List<Throwable> thrown = new ArrayList<Throwable>();
        // Collects exceptions thrown on the executor thread so the test can inspect them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        Callback callback = new Callback();
        BackgroundGeolocation.getInstance(app, launch).start(callback);
        Intent intent = startedService(app);
        assertEquals(BackgroundGeolocationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(BackgroundGeolocationService.class, intent).create().startCommand(0, 1);
        callback.await();
        for (int i = 0; i < 500 && thrown.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Reset so the handler does not carry over into later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // it reaches the store, whose database name is a hidden literal
        assertTrue(stackHas(thrown.get(0), "LocationPersistTask"));
    }

    @Test
    public void playSoundPlaysTheTone() throws Exception {
        Fresh.geolocation().playSound(ToneGenerator.TONE_PROP_BEEP);
        // Polls because the tone is played on the executor thread.
        for (int i = 0; i < 500 && ShadowToneGenerator.getPlayedTones().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void trackedLocationsGoToTheStore() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        geolocation.start(new Callback());
        Robolectric.buildService(BackgroundGeolocationService.class, startedService(app)).create().startCommand(0, 1);

        List<Throwable> thrown = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 2; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // The two fixes have latitudes 45.5 and 46.5, so they are distinct locations.
            location.setLatitude(45.5 + i);
            location.setLongitude(-73.5);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
        for (int i = 0; i < 500 && thrown.size() < 2; i++) {
            // Idling the main looper lets the listener's onLocationChanged calls run; each one
            // then queues a persist task on the executor.
            shadowOf(app.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Each location reaches LocationPersistTask and the store, whose database name is a hidden
        // literal: opening it stops there.
        assertEquals(2, thrown.size());
        for (Throwable e : thrown) {
            assertTrue(stackHas(e, "LocationPersistTask"));
            assertTrue(stackHas(e, "LocationDatabase") || stackHas(e, "LocationStore"));
        }
    }

    static boolean stackHas(Throwable e, String className) {
        for (StackTraceElement element : e.getStackTrace()) {
            // Matching on the dot-prefixed suffix keeps, for example, a class named
            // MyLocationStore from matching LocationStore.
            if (element.getClassName().endsWith("." + className)) {
                return true;
            }
        }
        return false;
    }
}
