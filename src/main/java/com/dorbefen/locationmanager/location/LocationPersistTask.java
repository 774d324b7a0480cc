/*
 * Runnable that stores either one JSON location or a list of them in the SQLite location store,
 * capped at the configured maximum number of records, and then may start an upload. Each
 * constructor sets only one of the two fields, and run checks the single location first.
 */
package com.dorbefen.locationmanager.location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.http.LocationUploader;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class LocationPersistTask implements Runnable {
    final TSLocationManager manager;
    private JSONObject location;
    private List locations;

    public LocationPersistTask(TSLocationManager manager, JSONObject location) {
        this.manager = manager;
        this.location = location;
    }

    public LocationPersistTask(TSLocationManager manager, List locations) {
        this.manager = manager;
        this.locations = locations;
    }

    @Override
    public void run() {
        LocationStore locationDAO = BackgroundGeolocation.getLocationDAO(manager.context);

        int maxRows = Settings.getMaxRecordsToPersist();

        if (location != null) {
            locationDAO.insertLocationJson(location, maxRows);
        } else if (locations != null) {
            // The list is raw, so each element is cast to JSONObject, and a wrong element type
            // throws and stops the remaining inserts.
            for (Iterator it = locations.iterator(); it.hasNext();) {
                locationDAO.insertLocationJson((JSONObject) it.next(), maxRows);
            }
        }

        // Determine if we should auto-sync when a server URL has been configured.
        if (Settings.getAutoSync() && (Settings.getUrl() != null)) {
            Integer autoSyncThreshold = Settings.getAutoSyncThreshold();
            // A threshold of zero or less syncs after every persist; otherwise the stored row
            // count must reach it, so a threshold of 10 with 9 rows skips the sync.
            boolean doAutoSync = (autoSyncThreshold <= 0);
            if (!doAutoSync) {
                long locationCount = locationDAO.getLocationCount();
                doAutoSync = (locationCount >= autoSyncThreshold);
            }
            if (doAutoSync) {
                LocationUploader.getInstance(manager.context).startSync();
            }
        }
    }
}
