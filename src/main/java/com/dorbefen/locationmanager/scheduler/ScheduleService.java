/*
 * Keeps location tracking on only inside configured weekly time windows by reading the schedule
 * list from Settings on each start command and arming at most one wake-up alarm for the next
 * switch. evaluateSchedule walks forward from now, one day at a time, to the first schedule
 * covering that day; it either posts a ScheduleEvent to switch tracking at once or sets an alarm
 * handled by ScheduleAlarmService. Both paths end in onScheduleEvent, which evaluates again with
 * the new state, so an alarm for the following switch is set, and then starts or stops
 * BackgroundGeolocationService.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
    private static String logTag = ScheduleEvent.decode(Schedule.decode(""));
    private BackgroundGeolocation geolocation;
    /**
     * Raw list of Schedule objects, cleared and refilled on every start command; its order decides
     * which schedule wins in evaluateSchedule.
     */
    private List schedules;
    /**
     * Set in onStartCommand and cleared in onDestroy, so isRunning reports whether a started
     * instance is alive.
     */
    private static ScheduleService instance = null;

    public ScheduleService() {
        schedules = new ArrayList<Schedule>();
    }

    private void scheduleAlarm(Boolean enabled, Calendar scheduleTime) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(ScheduleEvent.decode(Schedule.decode("")));

        TSLog.notice(
                ScheduleEvent.decode(Schedule.decode("")) + enabled +
                ScheduleEvent.decode(Schedule.decode("")) + sdf.format(scheduleTime.getTime()) +
                ScheduleEvent.decode(Schedule.decode("")) + scheduleTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent alarm = new Intent(this, ScheduleAlarmService.class);
        alarm.putExtra(ScheduleEvent.decode(Schedule.decode("")), enabled);

        // Request code 0 and FLAG_CANCEL_CURRENT mean each call replaces any earlier pending
        // alarm, so only the latest switch time stays armed.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(ScheduleEvent.decode(Schedule.decode("")));
        // RTC_WAKEUP wakes the device at this wall-clock time so the switch still happens while it
        // sleeps.
        manager.set(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(), alarmIntent);
    }


    /**
     * Determine the next scheduled event and set an alarm
     * @param now Calendar
     */
    private void evaluateSchedule(Calendar now, Boolean enabled) {
        int dayOfWeek  = now.get(Calendar.DAY_OF_WEEK);
        Schedule current = null;

        TSLog.box(ScheduleEvent.decode(Schedule.decode("")) + dayOfWeek);

        // Takes the first schedule in list order that has this weekday and has not yet ended, even
        // if a later one starts sooner.
        for (Iterator<Schedule> itr = schedules.iterator(); itr.hasNext();){
            Schedule schedule = itr.next();
            // Each schedule is given the date being evaluated before its start and end are
            // compared with it.
            schedule.setDate(now);
            if (schedule.hasDay(dayOfWeek) && now.before(schedule.end)) {
                current = schedule;
                break;
            }
        }

        if (current != null) {
            TSLog.boxRow(ScheduleEvent.decode(Schedule.decode("")) + current.toString());
            // Now is between start & end
            if (now.after(current.start) && now.before(current.end)) {
                // If tracking is off, start it now; otherwise set an alarm to stop it at the end.
                if (!enabled) {
                    // The handler will evaluate again with tracking on and land in the else
                    // branch, arming a stop alarm at the end; for a 09:00 to 17:00 schedule
                    // checked at 10:00, tracking starts now and stops at 17:00.
                    ScheduleEvent event = new ScheduleEvent(true);
                    EventBus.getDefault().post(event);
                } else {
                    scheduleAlarm(false, current.end);
                }

            }
            // now has not yet reached start
            else if (now.before(current.start)) {
                // If tracking is on, stop it now; otherwise set an alarm to start it.
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    // When this fires, ScheduleAlarmService stores true and posts the event that
                    // starts tracking.
                    scheduleAlarm(true, current.start);
                }
            }
            // now has moved past end
            else if (now.after(current.end)) {
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    // Move on to the start of the next day.
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    evaluateSchedule(now, enabled);
                }
            } else {
                // Reached when now equals the start exactly, since every comparison above is
                // strict.
                TSLog.e(ScheduleEvent.decode(Schedule.decode("")));
            }
        // There are no more schedules for today
        } else {
            TSLog.boxRow(ScheduleEvent.decode(Schedule.decode("")));
            // A week ahead and still no schedule has the day: none ever will.
            if (now.getTimeInMillis() - System.currentTimeMillis() > 7 * AlarmManager.INTERVAL_DAY) {
                return;
            }
            // Moving to midnight puts the next day before any of its start times; from Monday
            // 18:00 with only a Monday window, the walk reaches next Monday 00:00, six days and
            // six hours ahead, within the limit.
            now.add(Calendar.DAY_OF_YEAR, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            evaluateSchedule(now, enabled);
        }
    }

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        TSLog.box(ScheduleEvent.decode(Schedule.decode("")));
        instance = null;
        // Same component and request code as in scheduleAlarm; PendingIntent matching ignores
        // extras, so this finds and cancels the armed alarm.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, new Intent(this, ScheduleAlarmService.class), 0);
        AlarmManager manager = (AlarmManager) getSystemService(ScheduleEvent.decode(Schedule.decode("")));
        manager.cancel(alarmIntent);

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            // Locks the bus the same way registration does, so registering and unregistering never
            // overlap.
            synchronized (bus) {
                bus.unregister(this);
            }
        }
    }

    /**
     * Re-evaluates the schedule and starts or stops tracking accordingly.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onScheduleEvent(ScheduleEvent scheduleEvent) {
        TSLog.box(ScheduleEvent.decode(Schedule.decode("")) + scheduleEvent.isEnabled());
        Calendar now = Calendar.getInstance(Locale.US);
        // Evaluating first arms the alarm for the next switch from the new state before tracking
        // is started or stopped.
        evaluateSchedule(now, scheduleEvent.isEnabled());

        Intent intent = new Intent(this, BackgroundGeolocationService.class);
        if (scheduleEvent.isEnabled()) {
            // Start the tracking service unless it is already tracking.
            if (!BackgroundGeolocationService.isStarted()) {
                startService(intent);
            }
        } else {
            // Turn off any tracking.
            Settings.setIsMoving(false);
            // The moving flag is cleared before the tracking service is stopped.
            stopService(intent);
        }
    }
    /**
     * Registers ourself for scheduler events
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.box(ScheduleEvent.decode(Schedule.decode("")));

        instance = this;
        geolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        EventBus bus = EventBus.getDefault();
        // Registration must come before evaluateSchedule below, because evaluation may post a
        // ScheduleEvent this service has to receive.
        if (!bus.isRegistered(this)) {
            synchronized (bus) {
                bus.register(this);
            }
        }

        JSONArray jsonSchedule = Settings.getSchedule();
        if (jsonSchedule.length() == 0) {
            TSLog.w(ScheduleEvent.decode(Schedule.decode("")));
            // With no schedules the service stops itself, which runs onDestroy and cancels any
            // pending alarm; START_NOT_STICKY keeps the system from restarting it.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Read schedule config
        schedules.clear();
        for (int i=0;i<jsonSchedule.length();i++) {
            try {
                Schedule schedule = new Schedule(jsonSchedule.getString(i));
                schedules.add(schedule);
                TSLog.boxRow(schedule.toString());
            } catch (JSONException e) {
                // An entry that fails to parse is logged and skipped while the rest still load; if
                // all fail, evaluation finds nothing and gives up after the week-long walk.
                Log.e(logTag, ScheduleEvent.decode(Schedule.decode("")));
                e.printStackTrace();
            }
        }

        Boolean enabled = Settings.getEnabled();
        Calendar now = Calendar.getInstance(Locale.US);
        evaluateSchedule(now, enabled);

        // START_STICKY asks the system to recreate the service if it is killed, so the schedule is
        // evaluated again.
        return START_STICKY;
    }
}
