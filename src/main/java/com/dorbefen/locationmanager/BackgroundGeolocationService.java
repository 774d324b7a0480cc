/*
 * Android service that turns location updates on through the BackgroundGeolocation singleton when
 * started and off when destroyed. onStartCommand passes its intent to getInstance, then posts
 * StartedEvent on the default EventBus, or posts SettingsFailureEvent and stops itself when
 * starting the provider throws SecurityException. The static started flag is what
 * BackgroundGeolocation.reconfigure reads to decide whether to restart updates.
 */
package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The tracking service: while it runs, the location provider takes location updates.
 */
public class BackgroundGeolocationService extends Service {
    private static boolean started = false;

    public static boolean isStarted() {
        return started;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            BackgroundGeolocation.getInstance(getApplicationContext(), intent).startLocationProvider();
        } catch (SecurityException e) {
            EventBus.getDefault().post(new SettingsFailureEvent(e.getMessage()));
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating a service that stopped itself
            // after the SecurityException.
            return START_NOT_STICKY;
        }
        started = true;
        EventBus.getDefault().post(new StartedEvent());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        started = false;
        BackgroundGeolocation.getInstance(getApplicationContext(), null).stopLocationProvider();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
