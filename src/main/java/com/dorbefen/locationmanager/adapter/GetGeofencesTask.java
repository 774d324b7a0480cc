/*
 * Passes the geofences returned by the static Settings.getGeofences to the callback's success
 * method on whichever thread runs this task.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.settings.Settings;

class GetGeofencesTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public GetGeofencesTask(BackgroundGeolocation adapter, TSCallback callback) {
        this.geolocation = adapter;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.success(Settings.getGeofences());
    }
}
