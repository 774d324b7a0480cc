package com.dorbefen.locationmanager.adapter;

import java.util.List;

import com.dorbefen.locationmanager.data.Location2;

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
        List<Location2> locations = BackgroundGeolocation.getLocationDAO(this.geolocation.context).getAll();

        JSONArray json = new JSONArray();
        for (Location2 tsLocation: locations) {
            json.put(tsLocation.json);
        }
        callback.success(json);
    }
}
