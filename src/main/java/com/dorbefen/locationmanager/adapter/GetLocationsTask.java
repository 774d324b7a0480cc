/*
 * Loads all stored locations through the DAO built from the adapter's context and returns them to
 * the callback as a single JSON array.
 */
package com.dorbefen.locationmanager.adapter;

import java.util.List;

import com.dorbefen.locationmanager.data.Location;

import org.json.JSONArray;

class GetLocationsTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public GetLocationsTask(BackgroundGeolocation adapter, TSCallback callback) {
        this.geolocation = adapter;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<Location> locations = BackgroundGeolocation.getLocationDAO(this.geolocation.context).getAllLocations();

        JSONArray json = new JSONArray();
        // Each element is the location's json field, in the order the DAO list gives; an empty
        // store still reports an empty array through success.
        for (Location tsLocation: locations) {
            json.put(tsLocation.json);
        }
        callback.success(json);
    }
}
