package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location, read from the given store: its row id, uuid and the location as JSON.
 */
public class Location {
    public Integer id;
    public String uuid;
    public JSONObject json;
    public boolean deleted = false;

    public Location(LocationDao store, int id, String uuid, String json) {
        this.id = id;
        this.uuid = uuid;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            this.json = new JSONObject();
        }
    }
}
