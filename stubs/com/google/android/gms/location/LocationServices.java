package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationServices (a host on the device, not rebuilt here).
 */
public class LocationServices {
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
