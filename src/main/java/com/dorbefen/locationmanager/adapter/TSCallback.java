package com.dorbefen.locationmanager.adapter;

/**
 * The answer of a BackgroundGeolocation job.
 */
public interface TSCallback {
    void success(Object result);

    void error(Object error);
}
