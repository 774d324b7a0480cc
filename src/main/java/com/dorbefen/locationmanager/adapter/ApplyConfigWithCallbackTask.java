/*
 * Hands a JSON config and the caller's callback to the adapter's config handler, leaving the
 * handler to apply the config and report success or failure through that callback.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class ApplyConfigWithCallbackTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    private JSONObject config;

    public ApplyConfigWithCallbackTask(BackgroundGeolocation adapter, JSONObject config, TSCallback callback) {
        this.geolocation = adapter;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void run() {
        geolocation.configHandler.apply(config, callback);
    }
}
