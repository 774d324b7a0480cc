package com.dorbefen.locationmanager.event;

/**
 * Posted when the tracking service has started.
 */
public class StartedEvent {
}
