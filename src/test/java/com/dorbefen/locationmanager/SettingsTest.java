/*
 * Checks settings through BackgroundGeolocation and Settings: configure honours the scheduler
 * flag, setConfig posts a ConfigChangeEvent and answers with the state, applyConfig merges
 * successive calls, values survive a Fresh restart, update records which keys changed, and
 * getParams hands out a copy.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Volatile because EventBus by default calls the subscriber on the posting thread, which need
     * not be the test's.
     */
    private volatile ConfigChangeEvent configChange;

    @Subscribe
    public void onConfigChange(ConfigChangeEvent event) {
        configChange = event;
    }

    @Test
    public void configureWithTheSchedulersKeyStartsOnlyWhenTheSchedulerIsEnabled() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        // "" is the scheduler's key as the code gives it: a hidden literal
        JSONObject config = new JSONObject().put("", new JSONArray()).put("enabled", true).put("schedulerEnabled", false);
        Callback callback = new Callback();
        geolocation.configure(config, callback);

        JSONObject state = (JSONObject) callback.await().success;
        assertTrue(state.getBoolean("enabled"));
        // No service was started: with schedulerEnabled false the schedule key does not start the
        // scheduler.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void setConfigPostsTheChangeAndAnswersWithTheState() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        // Registered before setConfig so the posted change reaches this object; the finally
        // removes it from the shared default bus.
        EventBus.getDefault().register(this);
        try {
            Callback callback = new Callback();
            geolocation.setConfig(new JSONObject("{\"url\": \"http://localhost/locations\"}"), callback);

            JSONObject state = (JSONObject) callback.await().success;
            assertEquals("http://localhost/locations", state.getString("url"));
            assertTrue(configChange != null);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void applyConfigUpdatesTheSettings() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        geolocation.applyConfig(new JSONObject("{\"batchSync\": true}"));
        Callback callback = new Callback();
        geolocation.applyConfig(new JSONObject("{\"maxBatchSize\": 5}"), callback);

        JSONObject state = (JSONObject) callback.await().success;
        // batchSync from the first call is still true, so the second call merged its key instead
        // of replacing the configuration.
        assertTrue(state.getBoolean("batchSync"));
        assertEquals(5, state.getInt("maxBatchSize"));
    }

    @Test
    public void valuesOutliveARestart() throws Exception {
        Callback callback = new Callback();
        Fresh.geolocation().setConfig(new JSONObject("{\"url\": \"http://localhost/locations\", \"autoSyncThreshold\": 3}"), callback);
        callback.await();

        // A second Fresh nulls the preferences field and empties Settings.values, so the values
        // read next come from what was stored, not from memory.
        Fresh.geolocation();
        assertEquals("http://localhost/locations", Settings.getUrl());
        assertEquals(3, (int) Settings.getAutoSyncThreshold());
    }

    @Test
    public void updateRecordsOnlyTheKeysWhoseValueChanged() throws Exception {
        Fresh.geolocation();
        Settings.update(new JSONObject("{\"url\": \"http://a\", \"autoSync\": true}"));
        Settings.update(new JSONObject("{\"url\": \"http://b\", \"autoSync\": true}"));
        // Only url differs between the two updates; autoSync was true both times, so changed
        // compares with the value before the latest update.
        assertTrue(Settings.changed("url"));
        assertFalse(Settings.changed("autoSync"));
    }

    @Test
    public void paramsAreACopyThatTheUploaderMayAddTo() throws Exception {
        Fresh.geolocation();
        Settings.update(new JSONObject("{\"params\": {\"device\": \"d1\"}}"));
        Settings.getParams().put("location", 1);
        // Still one entry, device: the location key went into a copy, not into the stored params.
        assertEquals(1, Settings.getParams().length());
    }
}
