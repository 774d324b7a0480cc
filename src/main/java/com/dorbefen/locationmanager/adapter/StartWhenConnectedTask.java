/*
 * Stores the given config in Settings, then decides whether to start tracking once the Google API
 * client is connected. When the client is already connected it decides at once; otherwise it
 * registers itself on the default EventBus and waits for a GooglePlayServicesConnectedEvent. The
 * decision either starts the adapter with the callback or reports the current Settings state
 * through success.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class StartWhenConnectedTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public StartWhenConnectedTask(BackgroundGeolocation adapter, JSONObject config, TSCallback callback) {
        this.geolocation = adapter;
        this.config = config;
        this.callback = callback;
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        startIfEnabled();
    }

    /**
     * Unregistering first means a later connect event cannot trigger a second start; the
     * isRegistered check covers the direct path, where the task was never registered.
     */
    private void startIfEnabled() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        boolean enabled = false;
        // When Settings holds this key, both the enabled and scheduler-enabled flags are needed;
        // otherwise the scheduler flag is switched off and the enabled flag alone decides.
        if (Settings.values.containsKey(PlayServicesListenerTask.run(AddGeofenceTask.decode("")))) {
            enabled = Settings.getEnabled() && Settings.getSchedulerEnabled();
        } else {
            Settings.setSchedulerEnabled(false);
            enabled = Settings.getEnabled();
        }
        if (enabled) {
            geolocation.start(callback);
        } else {
            callback.success(Settings.getState());
        }
    }

    @Override
    public void run() {
        // Configuring before the connection check makes startIfEnabled read the new values on both
        // paths.
        Settings.configure(config);

        if (geolocation.googleApiClient.isConnected()) {
            startIfEnabled();
        } else {
            EventBus.getDefault().register(this);
        }
    }
}
