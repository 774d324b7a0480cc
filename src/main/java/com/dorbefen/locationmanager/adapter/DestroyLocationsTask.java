/*
 * Deletes every stored location through the location DAO built from the adapter's context, then
 * reports true to the callback whenever destroyAll returns without throwing.
 */
package com.dorbefen.locationmanager.adapter;

class DestroyLocationsTask implements Runnable {
    final BackgroundGeolocation geolocation;
    TSCallback callback;

    public DestroyLocationsTask(BackgroundGeolocation adapter, TSCallback callback) {
        this.geolocation = adapter;
        this.callback = callback;
    }

    @Override
    public void run() {
        BackgroundGeolocation.getLocationDAO(this.geolocation.context).destroyAll();
        this.callback.success(true);
    }
}
