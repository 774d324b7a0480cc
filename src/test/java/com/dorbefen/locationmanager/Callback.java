/*
 * Blocks a test until an answer comes: success or error stores its value and opens a one-count
 * latch, which await waits on while running Robolectric's main looper.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A TSCallback that a test waits on, idling the main looper meanwhile. */
public class Callback implements TSCallback {
    private final CountDownLatch done = new CountDownLatch(1);
    public volatile Object success;
    public volatile Object error;

    @Override
    public void success(Object result) {
        success = result;
        done.countDown();
    }

    @Override
    public void error(Object error) {
        this.error = error;
        done.countDown();
    }

    public Callback await() throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; each round runs the main looper's queued
        // work, so answers posted to the main thread can arrive.
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("no answer", done.getCount() == 0);
        return this;
    }
}
