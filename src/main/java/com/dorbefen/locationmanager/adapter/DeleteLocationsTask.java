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
        if (uuid != null) {
            Boolean delete = geolocation.locationStore.destroy(uuid);
            if (delete) {
                callback.success(uuid);
            } else {
                callback.error(PlayServicesListenerTask.run(AddGeofenceTask.run("")) + uuid + PlayServicesListenerTask.run(AddGeofenceTask.run("")));
            }
        } else {
            geolocation.locationStore.destroyAll();
            callback.success(true);
        }
    }
}
