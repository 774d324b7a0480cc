/*
 * Starts the background geolocation service once Google Play services are connected, and reports
 * the result to a callback. run registers on the default EventBus and calls startService at once
 * if the client is connected; otherwise it waits for a connection event. startService either
 * answers at once, because the service is already running, or launches it and leaves the answer to
 * onStarted or onSettingsFailure. Each of those unregisters and clears the module's pendingStart.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStarter implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    /**
     * Set only by cancel. Once true, startService and onStarted return without acting.
     */
    private Boolean completed;

    public ServiceStarter(final BackgroundGeolocation module, TSCallback callback) {
        geolocation = module;
        completed = false;
        this.callback = callback;
    }

    private void startService() {
        // A cancelled starter must not launch the service, even if a connection event arrives
        // after cancel.
        if (completed) { return; }

        Boolean enabled = Settings.getEnabled();

        Log.i(PlayServicesListenerTask.run(AddGeofenceTask.decode("")), PlayServicesListenerTask.run(AddGeofenceTask.decode("")) + enabled + PlayServicesListenerTask.run(AddGeofenceTask.decode("")) + "");

        // The intent is stored on the shared module, so it replaces any intent left by an earlier
        // start.
        geolocation.serviceIntent = new Intent(geolocation.context, BackgroundGeolocationService.class);
        geolocation.serviceIntent.putExtra(PlayServicesListenerTask.run(AddGeofenceTask.decode("")), PlayServicesListenerTask.run(AddGeofenceTask.decode("")));

        // Deliver a location carried as JSON in the intent's extras.
        if (geolocation.hasIntent && geolocation.intent.hasExtra(PlayServicesListenerTask.run(AddGeofenceTask.decode("")))) {
            // Malformed JSON is only logged; the start carries on.
            try {
                JSONObject json = new JSONObject(geolocation.intent.getStringExtra(PlayServicesListenerTask.run(AddGeofenceTask.decode(""))));
                geolocation.onLocationChange(json);
            } catch (JSONException e) {
                TSLog.e(e.getMessage());
            }
        }

        // The service is already running: don't start it again.
        if (BackgroundGeolocationService.isStarted()) {
            // Unregister before reporting success, so a later StartedEvent cannot report a second
            // time.
            unregister();

            geolocation.locationProvider.start();

            callback.success(Settings.getState());

            geolocation.pendingStart = null;
            return;
        }

        // There is no callback here: the result arrives later as an event, which is why the
        // starter stays registered.
        geolocation.context.startService(geolocation.serviceIntent);
    }

    private void unregister() {
        EventBus eventBus = EventBus.getDefault();
        // Several paths call this, some after an earlier unregister, so the check keeps repeat
        // calls harmless.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    public void cancel() {
        unregister();
        completed = true;
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        // While the starter is registered, each connection event runs startService again.
        startService();
    }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        // Unlike onStarted, this path does not check completed.
        unregister();
        Toast.makeText(geolocation.context, PlayServicesListenerTask.run(AddGeofenceTask.decode("")) + event.error, Toast.LENGTH_LONG).show();
        callback.error(PlayServicesListenerTask.run(AddGeofenceTask.decode("")) + event.error);
        geolocation.pendingStart = null;
    }

    @Subscribe
    public void onStarted(StartedEvent event) {
        if (completed) { return; }

        TSLog.i(PlayServicesListenerTask.run(AddGeofenceTask.decode("")));
        unregister();
        callback.success(Settings.getState());
        geolocation.pendingStart = null;
    }

    @Override
    public void run() {
        EventBus eventBus = EventBus.getDefault();
        // Registration comes before startService so that a StartedEvent posted by the launched
        // service is received.
        eventBus.register(this);

        // Otherwise wait for a GooglePlayServicesConnectedEvent.
        if (geolocation.googleApiClient != null && geolocation.googleApiClient.isConnected()) {
            startService();
        } else {
            TSLog.i(PlayServicesListenerTask.run(AddGeofenceTask.decode("")));
        }
    }
}
