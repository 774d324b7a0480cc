package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.TSLog;

/**
 * Receives the geofence transitions that Google Play services sends through GeofenceManager's
 * PendingIntent.
 */
public class GeofenceService extends IntentService {
    public GeofenceService() {
        super("GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TSLog.i("Geofence transition: " + intent);
    }
}
