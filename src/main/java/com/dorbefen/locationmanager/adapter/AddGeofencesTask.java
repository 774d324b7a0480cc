/*
 * Registers a JSON array of geofences through the adapter's geofence manager in one call,
 * reporting true on success or otherwise the manager's getErrors result to the callback's error
 * method.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class AddGeofencesTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONArray array;
    private TSCallback callback;

    public AddGeofencesTask(BackgroundGeolocation adapter, JSONArray geofencesArray, TSCallback callback) {
        this.geolocation = adapter;
        this.array = geofencesArray;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (this.geolocation.geofenceManager.addGeofencesFromJson(array)) {
            this.callback.success(true);
        } else {
            this.callback.error(this.geolocation.geofenceManager.getErrors());
        }
    }
}
