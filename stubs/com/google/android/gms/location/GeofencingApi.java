package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingApi (a host on the device, not rebuilt here). It
 * keeps the geofences it is handed; nothing watches them.
 */
public class GeofencingApi {
    private final List<Geofence> geofences = new ArrayList<Geofence>();

    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        geofences.addAll(request.getGeofences());
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        geofences.clear();
    }

    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<Geofence>(geofences);
    }
}
