/*
 * Rebuilds the library's state before a test: it nulls static singletons and resets a started flag
 * by reflection, empties Settings.values and the geofence list, then calls getInstance with
 * Robolectric's application.
 */
package com.dorbefen.locationmanager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.LocationUploader;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** The library as a newly started app process finds it: its singletons are made again. */
public class Fresh {
    public static BackgroundGeolocation geolocation() throws Exception {
        reset(BackgroundGeolocation.class, "instance");
        reset(BackgroundGeolocation.class, "locationDatabase");
        reset(GeofenceManager.class, "sInstance");
        reset(LocationUploader.class, "instance");
        reset(Settings.class, "preferences");
        reset(BackgroundGeolocationService.class, "started");
        Settings.values.clear();
        // The geofencing stub ignores both arguments and clears the one list that every test
        // shares.
        LocationServices.GeofencingApi.removeGeofences(null, null);
        return BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), null);
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Boolean fields get false because Field.set throws IllegalArgumentException when null is
        // given for a primitive field; every other reset field takes null.
        field.set(null, field.getType() == boolean.class ? (Object) false : null);
    }
}
