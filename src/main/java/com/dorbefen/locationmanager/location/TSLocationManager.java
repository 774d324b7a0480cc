/*
 * GPS listener that turns each Android Location into a JSON object and hands it to persist. The
 * object holds a fresh random uuid, timestamp, coordinates, accuracy, altitude, speed and heading.
 * persist queues a LocationPersistTask on the executor passed in, which BackgroundGeolocation
 * shares with its own jobs, so stores run in order with those jobs, off the main thread. start
 * registers on the main looper, so onLocationChanged runs on the main thread; stop removes this
 * same listener instance.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.TSLog;

import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location source: takes GPS updates from Android's LocationManager and stores each
 * location, as JSON, through LocationPersistTask on the given executor.
 */
public class TSLocationManager implements LocationListener {
    final Context context;
    private final Executor executor;

    public TSLocationManager(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    public void start() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS provider
        // produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    public void stop() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    /**
     * Stores a location given as JSON, then may start a sync.
     */
    public void persist(JSONObject location) {
        executor.execute(new LocationPersistTask(this, location));
    }

    @Override
    public void onLocationChanged(Location location) {
        JSONObject json = new JSONObject();
        try {
            // A new random uuid for each fix gives each location its own id.
            json.put("uuid", UUID.randomUUID().toString());
            json.put("timestamp", location.getTime());
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            json.put("altitude", location.getAltitude());
            json.put("speed", location.getSpeed());
            json.put("heading", location.getBearing());
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
            return;
        }
        persist(json);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
