/*
 * Checks that each location job reaches the store and that a 401 upload response is parsed as a
 * failure. The first test collects the errors the jobs throw on their worker threads and looks for
 * each job's class name in a stack trace that also holds LocationStore.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.http.JsonHeaderRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    // Each location job reaches the SQLite store, whose database name is a hidden literal: opening
    // the database stops there, before any answer.
    @Test
    public void eachLocationJobReachesTheStore() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        // Exceptions escaping worker threads land here instead of being lost; the list is
        // synchronized because several threads add at once.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        Callback[] callbacks = new Callback[6];
        for (int i = 0; i < callbacks.length; i++) {
            callbacks[i] = new Callback();
        }
        geolocation.insertLocation(new JSONObject("{\"uuid\": \"a\"}"), "a", callbacks[0]);
        geolocation.getLocations(callbacks[1]);
        geolocation.getCount(callbacks[2]);
        geolocation.deleteLocation("a", callbacks[3]);
        geolocation.destroyLocations(callbacks[4]);
        geolocation.sync(callbacks[5]);
        // Runs the main looper and waits up to about five seconds, 500 rounds of 10 ms, until all
        // six jobs have failed.
        for (int i = 0; i < 500 && thrown.size() < callbacks.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Restores the default so later tests do not feed this list.
        Thread.setDefaultUncaughtExceptionHandler(null);

        assertEquals(callbacks.length, thrown.size());
        String[] tasks = {"PersistLocationTask", "GetLocationsTask", "GetLocationCountTask", "DeleteLocationsTask",
                "DestroyLocationsTask", "LocationUploader"};
        // The jobs run on several threads, so their errors may come in any order.
        for (int i = 0; i < tasks.length; i++) {
            boolean reached = false;
            for (Throwable e : thrown) {
                reached |= AdapterTest.stackHas(e, tasks[i]) && AdapterTest.stackHas(e, "LocationStore");
            }
            assertTrue(tasks[i], reached);
            // No job answered, since each stopped before its callback.
            assertTrue(callbacks[i].success == null && callbacks[i].error == null);
        }
    }

    @Test
    public void anUnauthorizedUploadIsAnError() {
        // An anonymous subclass reaches the protected parseNetworkResponse; parse wraps a status
        // in a response with an empty body and no headers.
        Response<?> response = new JsonHeaderRequest(Request.Method.POST, "http://localhost/", null, new JSONObject(),
                json -> { }, error -> { }) {
            Response<?> parse(int status) {
                return parseNetworkResponse(new NetworkResponse(status, new byte[0], false, 0, new ArrayList<Header>()));
            }
        }.parse(401);
        // Status 401 parses to a response that is not a success.
        assertFalse(response.isSuccess());
    }
}
