/*
 * Looks up how many locations are stored through the DAO built from the adapter's context and
 * passes that count to the callback's success method.
 */
package com.dorbefen.locationmanager.adapter;

class GetLocationCountTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public GetLocationCountTask(BackgroundGeolocation adapter, TSCallback callback) {
        this.geolocation = adapter;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.success(BackgroundGeolocation.getLocationDAO(this.geolocation.context).getLocationCount());
    }
}
