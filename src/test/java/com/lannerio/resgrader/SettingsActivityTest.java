/*
 * Robolectric tests for the settings screen opened from the main screen's menu. Setup grants the
 * microphone, starts MainActivity, clicks the settings item, pauses the main screen, and builds
 * SettingsActivity from the intent it started. The tests check that fields show the stored
 * defaults, and that typed values are clamped, stored and used when the main screen resumes. After
 * each test the main screen's recorder is stopped.
 */
package com.lannerio.resgrader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    ActivityController<MainActivity> main;
    SettingsActivity activity;

    /** Opens the settings screen from the main screen's menu. */
    @Before
    public void openFromMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Pausing stops recording first, so the later resume in editsAreStoredAndUsed restarts it
        // with the new settings.
        main.pause();
        // Built from the intent the menu actually started, so this follows the app's own
        // navigation.
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity())
            .setup().get();
    }

    @After
    public void stopRecording() {
        // Runs even after a test resumed the main screen, so no recorder carries into the next
        // test.
        main.get().recHelper.stopRecording();
    }

    EditText field(int id) {
        return (EditText)activity.findViewById(id);
    }

    @Test
    public void showsStoredValues() {
        assertEquals("11025", field(R.id.etSampleRate).getText().toString());
        assertEquals("0.5", field(R.id.etRecordLength).getText().toString());
        assertEquals("0.5", field(R.id.etTriggerLevel).getText().toString());
        assertEquals("6600", field(R.id.etVmax).getText().toString());
        // The default buffer length is not fixed here, so the field is compared with the stored
        // value.
        assertEquals("" + activity.settings.getBufferSampLen(), field(R.id.etBufferLength).getText().toString());
    }

    @Test
    public void editsAreStoredAndUsed() {
        Settings settings = activity.settings;
        // Each setText fires the field's watcher at once; no save step is needed.
        field(R.id.etSampleRate).setText("22050");
        // 5 seconds is above the 2.0 maximum, and vmax 100 is below its 500 minimum; both are
        // clamped.
        field(R.id.etRecordLength).setText("5");
        field(R.id.etTriggerLevel).setText("0.25");
        field(R.id.etVmax).setText("100");
        field(R.id.etBufferLength).setText("12000");
        // Empty and non-numeric text leave the last stored values in place.
        field(R.id.etVmax).setText("");
        field(R.id.etTriggerLevel).setText("x");
        assertEquals(22050, settings.getSampleRate());
        assertEquals(2.0, settings.getRecLen(), 1e-6);
        assertEquals(0.25, settings.getTriggerLevel(), 1e-6);
        assertEquals(500, settings.getVmax());
        assertEquals(12000, settings.getBufferSampLen());
        // The main screen picks up the new sample rate when it restarts recording on resume.
        main.resume();
        assertEquals("Recording at 22050 hz", ((TextView)main.get().findViewById(R.id.recStatus)).getText().toString());
    }
}
