/*
 * Uploads stored locations to the configured HTTP endpoint through a Volley queue, either one
 * location per request or in batches of up to the configured maximum. Each successful response
 * deletes the sent locations from the store, adds them to an in-memory list and queues the next
 * request, so a sync runs as a chain of requests until the store returns nothing. At that point
 * the collected locations go to the optional callback as a JSON array. A failed single request
 * goes through handleError, which clears the syncing flag, posts the response to the event bus and
 * reports the message to the callback.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.Location;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUploader {
    private static final String LOG_TAG = HttpResponse.decryptString(HttpErrorListener.decryptString(""));

    private static LocationUploader instance = null;

    private Context context;
    private RequestQueue requestQueue;

    // Locations uploaded during the current sync, reported to the callback when it finishes
    private List pendingLocations = new ArrayList<Location>();

    /**
     * Set by startSync, cleared by notifySuccess or handleError; while true, further startSync
     * calls return early.
     */
    private Boolean syncing = false;

    /**
     * Used for one sync only: it is set to null after its first success or error call.
     */
    private TSCallback callback;

    public LocationUploader(Context context) {
        this.context = context;
        // The HTTP stack is given this uploader, and requests made here go through it.
        this.requestQueue = Volley.newRequestQueue(this.context, new UploaderHttpStack(this));
    }

    /**
     * Body is the configured params with the location's JSON added under a key; success deletes it
     * and continues the chain, and failure reports the error and then unlocks it.
     */
    private JsonHeaderRequest createRequest(final Location location) {
        TSLog.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")) + location.id);
        JsonHeaderRequest request = null;
        try {
            JSONObject json = Settings.getParams();

            json.put(HttpResponse.decryptString(HttpErrorListener.decryptString("")), location.json);

            request = new JsonHeaderRequest(Settings.getHttpMethod(), Settings.getUrl(), json, Settings.getHeaders(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    saveLocation(true, location);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error);
                    saveLocation(false, location);
                }
            });
            // Tagging with this uploader lets its requests be found in the queue, for example by
            // Volley's cancelAll(tag).
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Like createRequest, but puts a JSONArray of all the locations' JSON under the key, and hands
     * failures to HttpErrorListener along with this uploader and the batch list.
     */
    private JsonHeaderRequest createBatchRequest(final List locations) {
        TSLog.boxRow(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
        JSONArray array = new JSONArray();
        for (Iterator i = locations.iterator(); i.hasNext();) {
            Location location = (Location) i.next();
            array.put(location.json);
        }
        JsonHeaderRequest request = null;
        try {
            JSONObject json = Settings.getParams();
            json.put(HttpResponse.decryptString(HttpErrorListener.decryptString("")), array);

            request = new JsonHeaderRequest(Settings.getHttpMethod(), Settings.getUrl(), json, Settings.getHeaders(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    saveLocations(true, locations);
                }
            }, new HttpErrorListener(this, locations));
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * The first call builds the instance from the application context, and later calls ignore
     * their argument.
     */
    public static LocationUploader getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUploader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The status code stays 0 and the body stays null when the error carries no network response.
     */
    void handleError(VolleyError error) {
        syncing = false;
        String message = error.getMessage();
        int statusCode = 0;
        byte[] responseBody = null;

        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            responseBody = error.networkResponse.data;
        }

        HttpResponse response = new HttpResponse(statusCode, responseBody);
        // The response text is used only when Volley gives no message, and it is cut to 500
        // characters: an 800-character body yields its first 500.
        if (message == null) {
            message = response.responseText;
            if (message.length() > 500) {
                message = message.substring(0, 500);
            }
        }
        EventBus.getDefault().post(response);
        if (callback != null) {
            callback.error(message);
            callback = null;
        }

        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")),
                HttpResponse.decryptString(HttpErrorListener.decryptString("")));
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")),
                HttpResponse.decryptString(HttpErrorListener.decryptString("")) + statusCode);
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")),
                HttpResponse.decryptString(HttpErrorListener.decryptString("")) + message);
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")),
                HttpResponse.decryptString(HttpErrorListener.decryptString("")) + error.toString());
        Log.i(HttpResponse.decryptString(HttpErrorListener.decryptString("")),
                HttpResponse.decryptString(HttpErrorListener.decryptString("")));
    }

    /**
     * On success the location is deleted and the next one is requested. On failure it is only
     * unlocked and no request is queued, so the chain stops there.
     */
    private void saveLocation(Boolean uploaded, Location location) {
        LocationStore locationDAO = BackgroundGeolocation.getLocationDAO(context);

        if (uploaded) {
            pendingLocations.add(location);
            locationDAO.deleteLocation(location);
            sendNextLocation();
        } else {
            locationDAO.unlock(location);
        }
    }

    /**
     * Same flow as saveLocation for a whole batch: delete all and continue, or unlock all and
     * stop.
     */
    void saveLocations(Boolean uploaded, List locations) {
        LocationStore locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (uploaded) {
            for (Iterator i = locations.iterator(); i.hasNext();) {
                pendingLocations.add(i.next());
            }
            locationDAO.deleteLocations(locations);
            sendNextBatch();
        } else {
            locationDAO.unlock(locations);
        }
    }

    /**
     * Takes whatever getLastLocation returns, one at a time, until the store has none left; the
     * empty store is the point where the sync counts as finished.
     */
    private void sendNextLocation() {
        Location location = BackgroundGeolocation.getLocationDAO(context).getLastLocation();
        if (location != null) {
            requestQueue.add(createRequest(location));
        } else {
            notifySuccess();
        }
    }
    private void sendNextBatch() {
        // The batch size comes from settings; an empty list means everything has been sent.
        List locations = BackgroundGeolocation.getLocationDAO(context).getLocations(Integer.valueOf(Settings.getMaxBatchSize()));
        if (locations.size() > 0) {
            requestQueue.add(createBatchRequest(locations));
        } else {
            notifySuccess();
        }
    }

    /**
     * Builds the result from every location uploaded in this sync, then resets the state before
     * calling back. With no stored locations the callback gets an empty array.
     */
    private void notifySuccess() {
        JSONArray responseArray = new JSONArray();
        for (Iterator i = pendingLocations.iterator(); i.hasNext();) {
            Location location = (Location)i.next();
            responseArray.put(location.json);
        }

        syncing = false;
        pendingLocations.clear();
        if (callback != null) {
            callback.success(responseArray);
            callback = null;
        }
    }

    /**
     * A second call while a sync is running is logged and dropped; its caller gets no callback of
     * its own.
     */
    public void startSync() {
        if (syncing) {
            TSLog.log(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
            return;
        }
        syncing = true;
        if (Settings.getBatchSync()) {
            sendNextBatch();
        } else {
            sendNextLocation();
        }
    }

    /**
     * The callback is stored before the syncing check, so calling this during a running sync
     * replaces the earlier callback and the replacement receives that sync's result.
     */
    public void startSyncWithCallback(TSCallback callback) {
        this.callback = callback;
        startSync();
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    /**
     * False when there is no active network or it is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(HttpResponse.decryptString(HttpErrorListener.decryptString("")));
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
