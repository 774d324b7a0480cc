package com.dorbefen.locationmanager.event;

/**
 * Posted when the tracking service cannot start.
 */
public class SettingsFailureEvent {
    public final String error;

    public SettingsFailureEvent(String error) {
        this.error = error;
    }
}
