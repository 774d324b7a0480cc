/*
 * Plays a tone of the given ToneGenerator type for 1000 ms on the adapter's shared static
 * generator.
 */
package com.dorbefen.locationmanager.adapter;

import android.media.ToneGenerator;

import com.dorbefen.locationmanager.TSLog;

final class PlayToneTask implements Runnable {
    final int toneType;

    PlayToneTask(int type) {
        this.toneType = type;
    }

    @Override
    public void run() {
        ToneGenerator toneGenerator = BackgroundGeolocation.getToneGenerator();
        try {
            toneGenerator.startTone(this.toneType, 1000);
        } catch (RuntimeException e) {
            // A RuntimeException from startTone clears the shared static generator field and logs
            // a warning with the message; the exception is not rethrown.
            BackgroundGeolocation.toneGenerator = null;
            TSLog.w(PlayServicesListenerTask.run(AddGeofenceTask.decode("")) + e.getMessage());
        }
    }
}
