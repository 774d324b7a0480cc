package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationDao {
    List getAllLocations();
    List getLocations(Integer limit);
    void deleteLocation(int id);
    boolean insertLocation(Location location);
    boolean insertLocations(List locations);
    boolean insertLocationJson(JSONObject json, int accuracy);
    Location getLastLocation();
    void deleteLocations(List locations);
    boolean updateLocation(Location location);
    boolean hasLocations();
    boolean hasUnsyncedLocations();
    int getLocationCount();
    void clearAll();
}
