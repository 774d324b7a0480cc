/*
 * Runnable that inserts one location JSON into the location store, capped at
 * Settings.getMaxRecordsToPersist(), and then calls geolocation.sync() if auto-sync is on. When
 * the insert fails, the task only logs a warning with the location appended and does not sync.
 */
package com.dorbefen.locationmanager.adapter;

import android.util.Log;

import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class PersistAndSyncTask implements Runnable {
    private JSONObject location;

    final BackgroundGeolocation geolocation;

    public PersistAndSyncTask(BackgroundGeolocation bgGeo, JSONObject locationData) {
        geolocation = bgGeo;
        location = locationData;
    }

    @Override
    public void run() {
        // Attempt to persist location
        LocationStore locationDAO = BackgroundGeolocation.getLocationDAO(geolocation.context);
        Boolean success = locationDAO.insertLocationJson(location, Settings.getMaxRecordsToPersist());

        if (success) {
            // Sync is reached only after a successful insert, so a record that was not stored
            // never triggers one.
            if (Settings.getAutoSync()) {
                geolocation.sync();
            }
        } else {
            // Failed to persist location
            Log.w(PlayServicesListenerTask.run(AddGeofenceTask.decode("")),
                    PlayServicesListenerTask.run(AddGeofenceTask.decode("")) + location);
        }
    }
}
