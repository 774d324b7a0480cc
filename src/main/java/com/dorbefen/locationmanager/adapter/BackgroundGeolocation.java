/*
 * Process-wide facade that queues each public job on one single-thread executor, so jobs run in
 * submission order off the caller's thread and answer through their TSCallback. The first
 * getInstance call builds the singleton, which initialises Settings, gets the uploader and
 * geofence manager, and connects a GoogleApiClient. onConnected then creates the
 * TSLocationManager, which shares the same executor, and posts GooglePlayServicesConnectedEvent.
 * BackgroundGeolocationService calls startLocationProvider and stopLocationProvider as it starts
 * and is destroyed. The location store and tone generator are static objects created on first use.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.LocationUploader;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's public class. Each job runs its task on a background thread and answers through
 * its TSCallback.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Built by the first getInstance call, and returned unchanged by every later call.
     */
    private static BackgroundGeolocation instance;

    static LocationStore locationDatabase;
    static ToneGenerator toneGenerator;

    final Context context;
    /**
     * Holds the latest non-null intent given to getInstance; a null argument, as in the service's
     * onDestroy, leaves the previous one in place.
     */
    Intent intent;
    /**
     * Set when an intent arrives; getInstance never clears it.
     */
    boolean hasIntent;
    Intent serviceIntent;
    /**
     * The last ServiceStarter queued by start; a new start calls cancel on it before queuing its
     * replacement.
     */
    ServiceStarter pendingStart;
    final GoogleApiClient googleApiClient;
    final GeofenceManager geofenceManager;
    final LocationUploader syncService;
    TSLocationManager locationProvider;
    final ConfigHandler configHandler = new ConfigHandler();

    /**
     * One worker thread, so every job and each of the provider's persist tasks run one at a time
     * in queue order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized, so two threads racing on first use build only one instance.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an Activity or Service.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        if (intent != null) {
            instance.intent = intent;
            instance.hasIntent = true;
        }
        return instance;
    }

    public static synchronized LocationStore getLocationDAO(Context context) {
        if (locationDatabase == null) {
            locationDatabase = new LocationStore(context.getApplicationContext());
        }
        return locationDatabase;
    }

    /**
     * Created on first use on the notification stream at volume 100, and reused afterwards.
     */
    static ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        return toneGenerator;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Settings.init runs first, so saved values are loaded before the rest of the constructor
        // runs.
        Settings.init(context);
        syncService = LocationUploader.getInstance(context);
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).build();
        geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        // connect is asynchronous, so locationProvider stays null until onConnected fires.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The provider is created here rather than in the constructor. Each onConnected call
        // creates a new provider on the shared executor.
        locationProvider = new TSLocationManager(context, executor);
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    /**
     * Applies the config, then starts tracking when it is enabled.
     */
    public void configure(JSONObject config, TSCallback callback) {
        // Queued rather than run inline, so it runs after any earlier job, such as a setConfig
        // queued just before.
        executor.execute(new StartWhenConnectedTask(this, config, callback));
    }

    public void setConfig(JSONObject config, TSCallback callback) {
        executor.execute(new SetConfigTask(this, config, callback));
    }

    public void applyConfig(JSONObject config) {
        executor.execute(new ApplyConfigTask(this, config));
    }

    public void applyConfig(JSONObject config, TSCallback callback) {
        executor.execute(new ApplyConfigWithCallbackTask(this, config, callback));
    }

    /**
     * Starts the tracking service; the callback gets the settings' state once it runs.
     */
    public void start(TSCallback callback) {
        if (pendingStart != null) {
            pendingStart.cancel();
        }
        pendingStart = new ServiceStarter(this, callback);
        executor.execute(pendingStart);
    }

    public void startSchedule(TSCallback callback) {
        // Runs on the caller's thread instead of the executor, so the callback gets the state
        // before this method returns.
        Settings.setSchedulerEnabled(true);
        context.startService(new Intent(context, ScheduleService.class));
        callback.success(Settings.getState());
    }

    public void stopSchedule(TSCallback callback) {
        Settings.setSchedulerEnabled(false);
        context.stopService(new Intent(context, ScheduleService.class));
        // Also stops the tracking service, whose onDestroy then stops the location provider.
        context.stopService(new Intent(context, BackgroundGeolocationService.class));
        callback.success(Settings.getState());
    }

    /**
     * Starts location updates, or waits for Google Play services to connect first.
     */
    public void startLocationProvider() {
        // Calls run directly, so the task runs on the caller's thread (the main thread when called
        // from onStartCommand), not on the executor.
        new PlayServicesListenerTask(this).run();
    }

    public void stopLocationProvider() {
        // locationProvider is null until Google Play services connects, so stopping does nothing
        // before that.
        if (locationProvider != null) {
            locationProvider.stop();
        }
    }

    /**
     * Restarts location updates, if tracking, so that they follow the new config.
     */
    void reconfigure() {
        // isStarted is false before onStartCommand succeeds and after onDestroy, so a config
        // change at those times does not start updates.
        if (BackgroundGeolocationService.isStarted()) {
            stopLocationProvider();
            startLocationProvider();
        }
    }

    /**
     * A location came in as JSON: store it and maybe sync.
     */
    void onLocationChange(JSONObject location) {
        // Needs onConnected to have set locationProvider; the actual storing happens in the
        // provider's task on the shared executor.
        locationProvider.persist(location);
    }

    public void addGeofence(JSONObject config, TSCallback callback) {
        executor.execute(new AddGeofenceTask(this, config, callback));
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        executor.execute(new AddGeofencesTask(this, geofences, callback));
    }

    public void getGeofences(TSCallback callback) {
        executor.execute(new GetGeofencesTask(this, callback));
    }

    /**
     * Stores a location given as JSON; the callback gets the uuid.
     */
    public void insertLocation(JSONObject location, String uuid, TSCallback callback) {
        executor.execute(new PersistLocationTask(this, location, uuid, callback));
    }

    /**
     * Stores a location given as JSON, then syncs when autoSync is on.
     */
    public void insertLocationAndSync(JSONObject location) {
        executor.execute(new PersistAndSyncTask(this, location));
    }

    public void getLocations(TSCallback callback) {
        executor.execute(new GetLocationsTask(this, callback));
    }

    public void getCount(TSCallback callback) {
        executor.execute(new GetLocationCountTask(this, callback));
    }

    public void deleteLocation(String uuid, TSCallback callback) {
        executor.execute(new DeleteLocationsTask(this, uuid, callback));
    }

    public void deleteAllLocations(TSCallback callback) {
        executor.execute(new DeleteLocationsTask(this, callback));
    }

    public void destroyLocations(TSCallback callback) {
        executor.execute(new DestroyLocationsTask(this, callback));
    }

    void sync() {
        // The upload goes through the executor, so it runs after any insert queued before it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncService.startSync();
            }
        });
    }

    /**
     * Uploads the stored locations; the callback gets those uploaded.
     */
    public void sync(final TSCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncService.startSyncWithCallback(callback);
            }
        });
    }

    public void playSound(int toneType) {
        executor.execute(new PlayToneTask(toneType));
    }

    /**
     * Applies a config to the settings.
     */
    final class ConfigHandler {
        /**
         * Runs synchronously on the current thread; Settings.update records which keys changed.
         */
        void apply(JSONObject config) {
            Settings.update(config);
        }

        void apply(JSONObject config, TSCallback callback) {
            // Runs the SetConfigTask inline instead of queuing it, so a caller already on the
            // executor thread has it done before going on.
            new SetConfigTask(BackgroundGeolocation.this, config, callback).run();
        }
    }
}
