package com.dorbefen.locationmanager.scheduler;

/**
 * Posted when the schedule turns tracking on or off.
 */
public class ScheduleEvent {
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Hidden-string helper of the scheduler: hands its argument back as it is.
    static String decode(String string) {
        return string;
    }
}
