/*
 * Checks the scheduler: startSchedule writes a schedule and tracking state through setConfig,
 * starts ScheduleService, and the test runs that service by hand and reads the first ScheduleEvent
 * it posts on EventBus. Cases cover a schedule spanning now, one not yet begun, an empty one, bad
 * entries, a restart with a new schedule, destruction, stopSchedule and parsing of one entry.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.scheduler.Schedule;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleService;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private volatile ScheduleEvent scheduleEvent;
    private ScheduleService service;

    @Subscribe
    public void onScheduleEvent(ScheduleEvent event) {
        // Only the first event is kept, so later posts cannot overwrite the one a test asserts on;
        // a test wanting the next event sets the field back to null.
        if (scheduleEvent == null) {
            scheduleEvent = event;
        }
    }

    /**
     * EventBus.getDefault is shared by every test, so both subscribers are removed to keep events
     * from reaching a finished test's objects.
     */
    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
        if (service != null && EventBus.getDefault().isRegistered(service)) {
            EventBus.getDefault().unregister(service);
        }
    }

    // Configures the schedule and tracking, then runs startSchedule and the ScheduleService it starts.
    private ScheduleService startSchedule(String entries, boolean enabled) throws Exception {
        // both schedules below end at 23:59: let that minute pass
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) == 59) {
            Thread.sleep(1000);
        }
        BackgroundGeolocation geolocation = Fresh.geolocation();
        Callback configured = new Callback();
        geolocation.setConfig(new JSONObject().put("schedule", new JSONArray(entries)).put("enabled", enabled), configured);
        configured.await();
        Callback started = new Callback();
        geolocation.startSchedule(started);
        assertTrue(((JSONObject) started.await().success).getBoolean("schedulerEnabled"));

        // Robolectric records started services rather than running them, so the intent
        // startSchedule sent is taken from the shadow and checked to name ScheduleService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleService.class.getName(), intent.getComponent().getClassName());
        // Registered before onStartCommand, so the event the service posts there is caught.
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(ScheduleService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    @Test
    public void aScheduleThatCoversNowTurnsTrackingOn() throws Exception {
        // Days 1 to 7 from 00:00 to 23:59 cover any moment outside the skipped last minute, so
        // tracking that starts off is turned on.
        startSchedule("[\"1-7 00:00-23:59\"]", false);
        assertTrue(scheduleEvent.isEnabled());
    }

    @Test
    public void aScheduleNotBegunTodayTurnsTrackingOff() throws Exception {
        // Start and end are both 23:59, and the wait in startSchedule makes now earlier than that,
        // so tracking that starts on is turned off.
        startSchedule("[\"1-7 23:59-23:59\"]", true);
        assertFalse(scheduleEvent.isEnabled());
    }

    @Test
    public void anEmptyScheduleStopsTheService() throws Exception {
        ScheduleService service = startSchedule("[]", true);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void entriesThatFailOrNameNoDayScheduleNothing() throws Exception {
        // Neither the malformed x nor the day 8 entry yields a schedule, so no event is posted.
        startSchedule("[\"x\", \"8 09:00-17:00\"]", true);
        assertNull(scheduleEvent);
    }

    @Test
    public void aNewStartReadsOnlyTheNewSchedule() throws Exception {
        ScheduleService service = startSchedule("[\"1-7 23:59-23:59\"]", true);
        Callback configured = new Callback();
        BackgroundGeolocation.getInstance(app, null).setConfig(new JSONObject().put("schedule", new JSONArray("[\"1-7 00:00-23:59\"]"))
                .put("enabled", false), configured);
        configured.await();
        // Cleared so the next event is kept.
        scheduleEvent = null;
        // A bare intent with a new startId; the enabled event shows the service read the schedule
        // just written rather than the one from its first start.
        service.onStartCommand(new Intent(app, ScheduleService.class), 0, 2);
        assertTrue(scheduleEvent.isEnabled());
    }

    @Test
    public void aDestroyedServiceIsNotRunning() throws Exception {
        ScheduleService service = startSchedule("[\"1-7 00:00-23:59\"]", false);
        assertTrue(ScheduleService.isRunning());
        try {
            service.onDestroy();
        } catch (NullPointerException e) {
            // the alarm service's name is a hidden literal
        }
        // isRunning reads false even though onDestroy ended in the exception.
        assertFalse(ScheduleService.isRunning());
    }

    @Test
    public void stopScheduleTurnsTheSchedulerOff() throws Exception {
        Callback callback = new Callback();
        Fresh.geolocation().stopSchedule(callback);
        assertFalse(((JSONObject) callback.await().success).getBoolean("schedulerEnabled"));
    }

    @Test
    public void anEntryNamesItsDaysAndTimes() throws Exception {
        // The entry names days 2, 4 and 5 by a list and a range, and runs from 08:00 to 12:30.
        Schedule schedule = new Schedule("2,4-5 08:00-12:30");
        assertTrue(schedule.hasDay(2) && schedule.hasDay(4) && schedule.hasDay(5));
        assertFalse(schedule.hasDay(3));
        assertEquals(8, schedule.start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, schedule.end.get(Calendar.MINUTE));
    }
}
