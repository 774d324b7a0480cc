/*
 * Keeps a set of geofence records keyed by identifier, saves them as a JSON array through
 * Settings, and registers them with the Google Play services geofencing API so that transitions go
 * to GeofenceService. The map is filled from storage when the instance is built. Add and remove
 * paths change the map, save it, then re-register. Each registration first removes the previous
 * one, tracked through the shared pendingIntent field, so the new set replaces the whole old set.
 * A JSON batch add checks each entry, collects messages in the errors list, and restores the
 * earlier map if any entry fails.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    private static String TAG = "\uf028\uf028";
    /**
     * Shared instance handed out by getInstance. release sets it back to null so the next
     * getInstance call builds a fresh manager.
     */
    private static GeofenceManager sInstance = null;
    /**
     * Non-null only between a registerGeofences call and the next unregisterGeofences call.
     * unregisterGeofences does nothing while it is null.
     */
    PendingIntent pendingIntent;

    /**
     * Records keyed by identifier. Adding an existing identifier replaces its record instead of
     * adding a second one.
     */
    private Map geofences = new HashMap();
    private Context context;
    private GoogleApiClient googleApiClient;
    /**
     * Messages from the most recent addGeofencesFromJson call. That method clears the list at its
     * start, and getErrors reads it.
     */
    private ArrayList errors = new ArrayList();

    private static String MISSING_IDENTIFIER_ERROR = "\uf031";
    private static String MISSING_RADIUS_ERROR = "\uf032";
    private static String MISSING_LATITUDE_ERROR = "\uf033";
    private static String MISSING_LONGITUDE_ERROR = "\uf034";
    private static String MISSING_TRIGGER_ERROR = "\uf035";

    public GeofenceManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;

        // Loads at construction, so the map holds the stored geofences before any add or remove
        // call.
        loadGeofences();
    }

    /**
     * Only the first call's arguments are used. Later calls return the same instance and ignore
     * their context and client until release runs.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient googleApiClient) {
        if (sInstance == null) {
            sInstance = new GeofenceManager(context.getApplicationContext(), googleApiClient);
        }
        return sInstance;
    }

    /**
     * Builds the array from every record's toJson and replaces the whole stored value. Order
     * follows HashMap iteration, which is not insertion order.
     */
    private void saveGeofences() {
        JSONArray geofences = new JSONArray();

        Iterator it = this.geofences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            GeofenceRecord record = (GeofenceRecord)pair.getValue();
            geofences.put(record.toJson());
        }
        Settings.setGeofences(geofences);
        TSLog.i("\uf036");
    }

    /**
     * Restores records into the map only. It neither saves nor registers, so a caller must call
     * registerGeofences once the client is connected.
     */
    private void loadGeofences() {
        try {
            JSONArray geofences = Settings.getGeofences();

            TSLog.i("\uf037" + geofences.length() + "\uf038");

            for (int i = 0; i < geofences.length(); i++) {
                JSONObject json = geofences.getJSONObject(i);

                boolean geofenceEntry = false;
                boolean geofenceExit = false;
                boolean geofenceDwell = false;
                int loiteringDelay = 0;

                if (json.has("\uf039")) {
                    geofenceEntry = json.getBoolean("\uf039");
                }
                if (json.has("\uf03a")) {
                    geofenceExit = json.getBoolean("\uf03a");
                }
                if (json.has("\uf03b")) {
                    geofenceDwell = json.getBoolean("\uf03b");
                }
                if (json.has("\uf03c")) {
                    loiteringDelay = json.getInt("\uf03c");
                }

                // Set entry if not entry, exit, dwell all defined
                if ((geofenceEntry == false) && (geofenceExit == false) && (geofenceDwell == false)) {
                    geofenceEntry = true;
                }
                try {
                    // A missing identifier, radius or coordinate makes a getter throw
                    // JSONException, which the inner catch does not handle. The outer catch then
                    // ends the loop, so entries before the bad one stay loaded and later ones are
                    // skipped.
                    GeofenceRecord record = this.addGeofence(json.getString("\uf03d"),
                            (float)json.getDouble("\uf03e"),
                            json.getDouble("\uf03f"),
                            json.getDouble("\uf040"),
                            geofenceEntry,
                            geofenceExit,
                            geofenceDwell,
                            loiteringDelay);

                    this.geofences.put(record.identifier, record);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "\uf041");
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.w(TAG, "\uf042");
            e.printStackTrace();
        }
    }

    /**
     * Changes only the in-memory map. Callers that need the change kept and active must also call
     * saveGeofences and registerGeofences, as addGeofenceAndRegister does.
     */
    public GeofenceRecord addGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        // Create a new geofence record.
        GeofenceRecord geofenceRecord = new GeofenceRecord(this, identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        // Store it in cache.
        this.geofences.put(identifier, geofenceRecord);
        // Log
        TSLog.i("\uf043" + identifier);

        return geofenceRecord;
    }

    /**
     * Unregisters before dropping the client, because unregisterGeofences needs a connected
     * client.
     */
    public void release() {
        this.unregisterGeofences();
        googleApiClient = null;
        sInstance = null;
    }

    /**
     * Returns false and changes nothing when the identifier is unknown. Otherwise the removal is
     * saved, and re-registration runs only while the client is connected.
     */
    public boolean removeGeofence(String identifier) {
        boolean response = false;
        if (this.geofences.containsKey(identifier) == true) {
            TSLog.i("\uf044"+ identifier);
            this.geofences.remove(identifier);
            this.saveGeofences();
            if (this.googleApiClient.isConnected()) {
                this.registerGeofences();
            }
            response = true;
        } else {
            TSLog.w("\uf044"+ identifier + "\uf045");
        }
        return response;
    }

    public boolean addGeofencesFromJson(JSONArray geofences) {
        // Entries are checked one at a time, so a failing entry leaves at most that entry's
        // messages here. Checking stops at the first entry with errors.
        this.errors.clear();
        // A batch that fails adds none of its entries.
        Map previous = new HashMap(this.geofences);
        try {
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject json = geofences.getJSONObject(i);

                boolean geofenceEntry = false;
                boolean geofenceExit = false;
                boolean geofenceDwell = false;
                int loiteringDelay = 0;

                try {
                    if (json.has("\uf039")) {
                        geofenceEntry = json.getBoolean("\uf039");
                    }
                    if (json.has("\uf03a")) {
                        geofenceExit = json.getBoolean("\uf03a");
                    }
                    if (json.has("\uf03b")) {
                        geofenceDwell = json.getBoolean("\uf03b");
                    }
                    if (json.has("\uf03c")) {
                        loiteringDelay = json.getInt("\uf03c");
                    }

                    // Presence checks only. An entry missing both radius and trigger flags gets
                    // two messages, which getErrors joins.
                    if (!json.has("\uf03d")) {
                        this.errors.add(MISSING_IDENTIFIER_ERROR);
                    }
                    if (!json.has("\uf03e")) {
                        this.errors.add(MISSING_RADIUS_ERROR);
                    }
                    if (!json.has("\uf03f")) {
                        this.errors.add(MISSING_LATITUDE_ERROR);
                    }
                    if (!json.has("\uf040")) {
                        this.errors.add(MISSING_LONGITUDE_ERROR);
                    }
                    if (!geofenceEntry && !geofenceExit && !geofenceDwell) {
                        this.errors.add(MISSING_TRIGGER_ERROR);
                    }
                    // Entries added earlier in this batch are discarded by restoring the copy
                    // taken before the loop.
                    if (!this.errors.isEmpty()) {
                        this.geofences = previous;
                        return false;
                    }

                    this.addGeofence(
                        json.getString("\uf03d"),
                        (float)json.getDouble("\uf03e"),
                        json.getDouble("\uf03f"),
                        json.getDouble("\uf040"),
                        geofenceEntry,
                        geofenceExit,
                        geofenceDwell,
                        loiteringDelay
                    );
                } catch (IllegalArgumentException e) {
                    TSLog.e("\uf046");
                    e.printStackTrace();
                    this.geofences = previous;
                    return false;
                }
            }
            // Saving and registering run once for the whole batch, only after every entry passed.
            this.saveGeofences();
            this.registerGeofences();

            return true;

        } catch (JSONException e) {
            TSLog.e("\uf047");
            e.printStackTrace();
        }
        // Reached only through the JSONException catch, for example when an element is not an
        // object or a flag is not a boolean.
        this.geofences = previous;
        return false;
    }

    public GeofenceRecord addGeofenceAndRegister(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        GeofenceRecord record = this.addGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        this.saveGeofences();
        this.registerGeofences();
        return record;
    }

    /**
     * Unregisters first, while pendingIntent still points at the live registration, then empties
     * the map and saves the empty set.
     */
    public void removeAllGeofences() {
        this.unregisterGeofences();
        this.geofences = new HashMap();
        this.saveGeofences();
        TSLog.i("\uf048");
    }

    /**
     * Appends each message followed by the separator. Two messages give message, separator,
     * message, separator, and an empty list gives an empty string.
     */
    public String getErrors () {
        String message = "";
        Iterator i = this.errors.iterator();
        while (i.hasNext()) {
            String error = (String)i.next();
            message += error + "\uf049";
        }
        return message;
    }

    public void unregisterGeofences() {
        if ((pendingIntent != null) && (googleApiClient != null) && googleApiClient.isConnected()) {
            TSLog.i("\uf03b disabled");
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent);
            // Cleared so that a second unregister call does nothing until the next registration.
            pendingIntent = null;
        }
    }

    public void registerGeofences() {
        if ((googleApiClient != null) && (googleApiClient.isConnected())) {
            // Removes the previous registration before building the new one. If the map is empty,
            // the method returns after this step, so removing the last geofence leaves nothing
            // registered.
            unregisterGeofences();

            // No geofences to register client :-(
            if (geofences.isEmpty()) { return; }

            GeofencingRequest.Builder request = new GeofencingRequest.Builder();
            // With the enter initial trigger, a geofence the device is already inside fires an
            // entry event as soon as it is registered.
            request.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

            Iterator it = this.geofences.values().iterator();
            while (it.hasNext()) {
                GeofenceRecord geofence = (GeofenceRecord)it.next();
                request.addGeofence(geofence.getGeofence());
            }

            GeofencingRequest geofencingRequest = request.build();

            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each registration reuse the same
            // pending intent to GeofenceService instead of creating a new one.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, pendingIntent);
            } catch (SecurityException e) {
                TSLog.e("\uf04a" + e.getMessage());
            }
            // Logs the map size even when the add call above threw.
            TSLog.i("\uf04b" + geofences.entrySet().toArray().length + "\uf04c");
        }
    }
}
