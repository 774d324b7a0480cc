package com.dorbefen.locationmanager.adapter;

import android.util.Log;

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
        LocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(geolocation.context);
        Boolean success = locationDAO.persist(location, Settings.getMaxRecordsToPersist());

        if (success) {
            if (Settings.getAutoSync()) {
                geolocation.sync();
            }
        } else {
            // Failed to persist location
            Log.w(PlayServicesListenerTask.run(AddGeofenceTask.run("")),
                    PlayServicesListenerTask.run(AddGeofenceTask.run("")) + location);
        }
    }
}
