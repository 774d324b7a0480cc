/*
 * Runnable that stores one location JSON, capped at Settings.getMaxRecordsToPersist(), and then
 * reports to its TSCallback. After a successful insert it may start the sync service. That happens
 * only when a URL is set, auto-sync is on, no sync is running and the stored count has reached the
 * threshold.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class PersistLocationTask implements Runnable {
    private JSONObject location;
    private String uuid;
    private TSCallback callback;

    final BackgroundGeolocation geolocation;
    public PersistLocationTask(BackgroundGeolocation bgGeo, JSONObject locationData, String locationUuid, TSCallback successCallback) {
        geolocation = bgGeo;
        location = locationData;
        uuid = locationUuid;
        callback = successCallback;
    }

    @Override
    public void run() {
        // Attempt to persist location
        LocationStore locationDAO = BackgroundGeolocation.getLocationDAO(geolocation.context);
        Boolean success = locationDAO.insertLocationJson(location, Settings.getMaxRecordsToPersist());

        if (success) {
            // Fire success callback
            callback.success(uuid);
            // Attempt to upload location to server
            if ((Settings.getUrl() != null) && (Settings.getAutoSync()) && !geolocation.syncService.isSyncing()) {
                Integer autoSyncThreshold = Settings.getAutoSyncThreshold();
                // A threshold of zero or less starts a sync after every insert. Otherwise, with a
                // threshold of 10, a count of 9 waits and a count of 10 starts. The count is read
                // from BackgroundGeolocation.locationDatabase, not from the locationDAO used for
                // the insert.
                if ((autoSyncThreshold <= 0) || (BackgroundGeolocation.locationDatabase.getLocationCount() >= autoSyncThreshold)) {
                    geolocation.syncService.startSync();
                }
            }
        } else {
            // Failed to persist location
            callback.error(PlayServicesListenerTask.run(AddGeofenceTask.decode("")));
        }
    }
}
