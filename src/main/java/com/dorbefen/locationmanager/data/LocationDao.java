/*
 * Declares the storage operations on Location records: reading all, a limited number or the last
 * entry, counting, inserting from JSON, unlocking, deleting, pruning and clearing.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationDao {
    List getAllLocations();
    List getLocations(Integer limit);
    boolean deleteLocation(Location location);
    boolean unlock(Location location);
    boolean unlock(List<Location> locations);
    boolean insertLocationJson(JSONObject json, int max);
    Location getLastLocation();
    void deleteLocations(List<Location> locations);
    void prune(int value);
    boolean hasLocations();
    boolean destroyAll();
    int getLocationCount();
    void clearAll();
}
