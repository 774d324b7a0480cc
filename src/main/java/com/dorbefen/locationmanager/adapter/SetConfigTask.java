/*
 * Runnable that applies a JSON options object to Settings, broadcasts a ConfigChangeEvent and then
 * reports the resulting state. When certain keys are present or changed, it reconfigures
 * geolocation or starts the sync service. The callback fires before the settings are logged.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class SetConfigTask implements Runnable {

    private JSONObject config;
    private TSCallback callback;
    final BackgroundGeolocation geolocation;
    public SetConfigTask(BackgroundGeolocation bgGeo, JSONObject options, TSCallback success) {

        geolocation = bgGeo;
        config = options;
        callback = success;
    }

    @Override
    public void run() {
        // Update configuration
        Settings.update(config);

        // Posted after Settings.update, so subscribers see the new values.
        EventBus.getDefault().post(new ConfigChangeEvent());

        // geolocation.reconfigure() runs only when the incoming options contain this key, not on
        // every update.
        if (config.has(PlayServicesListenerTask.run(AddGeofenceTask.decode("")))) {
            geolocation.reconfigure();
        }

        // Sync right away when the setting changed and the sync service is ready
        if (Settings.changed(PlayServicesListenerTask.run(AddGeofenceTask.decode(""))) && (Settings.getUrl() != null) && Settings.getAutoSync()
                && !geolocation.syncService.isSyncing()) {
            geolocation.syncService.startSync();
        }

        // The state reported is taken after the update, any reconfigure and any sync start. The
        // box log and Settings.print run only after the callback returns.
        callback.success(Settings.getState());
        TSLog.box(PlayServicesListenerTask.run(AddGeofenceTask.decode("")));
        Settings.print();
    }
}
