/*
 * Passes a JSON config to the adapter's config handler to apply; no callback is given, so this
 * task reports no result to the caller.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONObject;

class ApplyConfigTask implements Runnable {
    final BackgroundGeolocation geolocation;
    final JSONObject config;

    ApplyConfigTask(BackgroundGeolocation adapter, JSONObject config) {
        this.geolocation = adapter;
        this.config = config;
    }

    @Override
    public void run() {
        geolocation.configHandler.apply(config);
    }
}
