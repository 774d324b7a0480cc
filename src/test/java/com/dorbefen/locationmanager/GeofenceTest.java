/*
 * Checks geofence handling through BackgroundGeolocation: a valid batch is registered with the
 * geofencing API and listed back, a batch with any invalid entry registers none, and a lone entry
 * lacking its fields answers with an error. Each test starts from Fresh.geolocation, so the shared
 * geofence list begins empty.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    // GeofenceManager's own keys, hidden literals as the code gives them
    static JSONObject geofence(String identifier) throws Exception {
        // A valid entry: the identifier under the first key, fixed numbers and a true flag under
        // the rest; removing a key makes it invalid.
        return new JSONObject().put("\uf03d", identifier).put("\uf03e", 200).put("\uf03f", 45.5).put("\uf040", -73.5)
                .put("\uf039", true);
    }

    @Test
    public void addGeofencesRegistersAndSavesThem() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        Callback callback = new Callback();
        geolocation.addGeofences(new JSONArray().put(geofence("home")).put(geofence("work")), callback);
        assertEquals(true, callback.await().success);

        Set<String> registered = new HashSet<String>();
        // getGeofences returns a copy of the stub's list, and comparing sets ignores the order of
        // registration.
        for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
            registered.add(geofence.getRequestId());
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("home", "work")), registered);

        Callback list = new Callback();
        geolocation.getGeofences(list);
        // getGeofences answers with a JSONArray of the saved entries, here two.
        assertEquals(2, ((JSONArray) list.await().success).length());
    }

    @Test
    public void addGeofencesWithAMissingFieldAddsNone() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        JSONObject noIdentifier = geofence("home");
        noIdentifier.remove("\uf03d");
        Callback callback = new Callback();
        geolocation.addGeofences(new JSONArray().put(geofence("home")).put(noIdentifier), callback);

        assertNotNull(callback.await().error);
        assertNull(callback.success);
        // Even the valid home entry is absent: one bad entry rejects the whole batch.
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());

        // the valid entry of the failed batch is not registered with a later one
        Callback later = new Callback();
        geolocation.addGeofences(new JSONArray().put(geofence("work")), later);
        assertEquals(true, later.await().success);
        assertEquals(1, LocationServices.GeofencingApi.getGeofences().size());
    }

    @Test
    public void addGeofenceWithoutItsFieldsAnswersWithAnError() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        Callback callback = new Callback();
        // A plain radius key matches none of the manager's keys, so every field the manager needs
        // is missing.
        geolocation.addGeofence(new JSONObject("{\"radius\": 200}"), callback);

        assertNotNull(callback.await().error);
        assertNull(callback.success);
    }
}
