/*
 * Runnable that deletes stored locations through the store returned by
 * BackgroundGeolocation.getLocationDAO and reports the outcome to its TSCallback. With a uuid it
 * removes that one record; without one it removes them all.
 */
package com.dorbefen.locationmanager.adapter;

class DeleteLocationsTask implements Runnable  {

    private TSCallback callback;
    private String uuid;

    final BackgroundGeolocation geolocation;

    public DeleteLocationsTask(BackgroundGeolocation bgGeo, TSCallback success) {
        geolocation = bgGeo;
        callback = success;
    }

    public DeleteLocationsTask(BackgroundGeolocation bgGeo, String locationUuid, TSCallback success) {
        geolocation = bgGeo;
        uuid = locationUuid;
        callback = success;
    }

    @Override
    public void run() {
        // The two-argument constructor leaves uuid null, so such a task clears the whole store and
        // reports true instead of a uuid.
        if (uuid != null) {
            Boolean delete = BackgroundGeolocation.getLocationDAO(geolocation.context).destroy(uuid);
            if (delete) {
                callback.success(uuid);
            } else {
                // A failed destroy reports the uuid wrapped between two strings produced by
                // PlayServicesListenerTask.run.
                callback.error(PlayServicesListenerTask.run(AddGeofenceTask.decode("")) + uuid + PlayServicesListenerTask.run(AddGeofenceTask.decode("")));
            }
        } else {
            BackgroundGeolocation.getLocationDAO(geolocation.context).destroyAll();
            callback.success(true);
        }
    }
}
