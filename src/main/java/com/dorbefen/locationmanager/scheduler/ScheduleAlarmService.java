/*
 * Runs off the main thread when an alarm set by ScheduleService fires, saves the enabled flag
 * carried in the Intent to Settings, then posts that flag as a ScheduleEvent for ScheduleService
 * to act on.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a schedule alarm: stores the requested enabled state and posts a ScheduleEvent.
 */
public class ScheduleAlarmService extends IntentService {
    public static String logTag = ScheduleEvent.decode(Schedule.decode(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decode(Schedule.decode("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, so an alarm without it turns tracking off.
        Boolean enabled = intent.getBooleanExtra(ScheduleEvent.decode(Schedule.decode("")), false);
        Settings.setEnabled(enabled);
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
