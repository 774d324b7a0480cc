package com.dorbefen.locationmanager.event;

/**
 * Posted after the settings were changed by setConfig.
 */
public class ConfigChangeEvent {
}
