/*
 * Robolectric tests for the main screen, driven by a fake microphone. microphone() installs an
 * AudioRecord source that hands out the samples set by play() and then zeros, pausing 2 ms per
 * read so that input arrives over time. Tests start the activity with or without the audio
 * permission, play tones, and idle the main looper until the shown frequency changes. The shared
 * pending and pos fields are guarded by the class lock, which pauseStopsRecording also holds to
 * freeze the reader. stopRecording runs after each test so that no recording outlives it.
 */
package com.lannerio.resgrader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The microphone: plays the samples handed to play(), then silence. */
    static short[] pending = new short[0];
    /**
     * Next index into pending; read and written only under the class lock.
     */
    static int pos;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** A microphone that cannot be opened. */
    @Implements(AudioRecord.class)
    public static class ClosedAudioRecord {
        /**
         * Native setup returns a negative value, so the recorder fails to initialise and the app
         * reports that it could not open.
         */
        @Implementation
        protected int native_setup(Object a, Object b, int[] c, int d, int e, int f, int g, int[] h,
                                   Parcel i, long j, int k, int l) {
            return -1;
        }
    }

    @Before
    public void microphone() {
        // Reset, so that samples left from an earlier test are not replayed.
        play(new short[0]);
        ShadowAudioRecord.setSourceProvider(ar -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Slows each read so samples reach the app over time rather than all at once.
                Util.sleep(2);
                synchronized (MainActivityTest.class) {
                    // Fills the whole request, padding with zeros after the tone ends, and always
                    // reports size samples read.
                    for (int x = 0; x < size; x++) buf[offset + x] = pos < pending.length ? pending[pos++] : 0;
                }
                return size;
            }
        });
    }

    static synchronized void play(short[] samples) {
        pending = samples;
        pos = 0;
    }

    static synchronized boolean played() {
        // True once the reader has taken every pending sample; an empty array counts as played at
        // once.
        return pos == pending.length;
    }

    /** One recording length of a tone that starts at its peak. */
    void playTone(double f, double amplitude) {
        short[] s = new short[activity.settings.getRecLenSamp()];
        // Divides by 11025, the default sample rate the status line reports, so the tone frequency
        // is correct only at that rate.
        for (int x = 0; x < s.length; x++) s[x] = (short)(amplitude * Math.cos(2 * Math.PI * f * x / 11025));
        play(s);
    }

    MainActivity start(boolean granted) {
        // Granted before setup, so the activity finds the permission and does not ask for it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    @After
    public void stopRecording() {
        // settingsRules never starts the activity, so activity stays null there; JUnit makes a new
        // test instance for each test.
        if (activity != null) activity.recHelper.stopRecording();
    }

    String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    static double number(String text) {
        // Takes the word after the last space, so a label ending in " 2000.0" gives 2000.0.
        return Double.parseDouble(text.substring(text.lastIndexOf(' ') + 1));
    }

    /** Plays a tap and returns the frequency shown for it. */
    double measure(double f) {
        String before = text(R.id.twFreq);
        playTone(f, 30000);
        // Waits up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so
        // that updates posted by the app reach the view.
        for (int n = 0; n < 500 && text(R.id.twFreq).equals(before); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Util.sleep(20);
        }
        assertNotEquals(before, text(R.id.twFreq));
        return number(text(R.id.twFreq));
    }

    /** The frequency shown for a tone: scaled by the combined id and stored key, as the app does. */
    static double shown(double f) {
        // Comb with an empty array returns the id's bytes, so this is f times the id's first byte,
        // taken as a signed value, divided by 9. The result can be negative, hence Math.abs on the
        // tolerances.
        return f * Util.Comb(Util.getUid(), new byte[0])[0] / 9.0;
    }

    @Test
    public void recordingStartsAfterPermission() {
        start(false);
        // Without the permission the app shows a toast, asks with request code 101, and leaves the
        // status empty.
        assertEquals("This app needs to record audio through the microphone....", ShadowToast.getTextOfLatestToast());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("", text(R.id.recStatus));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result callback is called directly with the grant, as the system would after the
        // user accepts.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
                                            new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Recording at 11025 hz", text(R.id.recStatus));
    }

    @Test
    @Config(shadows = ClosedAudioRecord.class)
    public void closedMicrophoneIsReported() {
        start(true);
        assertEquals("Failed to open Audio Input.", text(R.id.recStatus));
    }

    @Test
    public void tapIsMeasured() {
        start(true);
        String before = text(R.id.twFreq);
        // A quieter tone at amplitude 10000 is expected not to count as a tap. The sleep and idle
        // give the app time to show a frequency if it did.
        playTone(2000, 10000);
        while (!played()) Util.sleep(20);
        Util.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, text(R.id.twFreq));

        double low = measure(2000);
        // The tolerance is the shown value of 20 Hz, 1% of the tone.
        assertEquals(shown(2000), low, Math.abs(shown(20)));
        // With the default log length of 1 (field text "100"), velocity is 2 × 1 × frequency.
        assertEquals(2 * low, number(text(R.id.twVelocity)), 0.02);
        assertEquals(activity.getString(R.string.grade) + " " + Util.velocityToGrade(2 * low), text(R.id.twGrade));
        assertEquals(shown(3000), measure(3000), Math.abs(shown(30)));
    }

    @Test
    public void logLengthField() {
        start(true);
        EditText etLogLen = (EditText)activity.findViewById(R.id.etLogLen);
        assertEquals("100", etLogLen.getText().toString());
        // The field is in hundredths, so "20" means 0.2, which is raised to the minimum of 0.3.
        etLogLen.setText("20");
        assertEquals(0.3, activity.settings.getLogLen(), 1e-6);
        // "250" sets 2.5; the empty and non-numeric texts that follow are ignored.
        for (String text : new String[]{"250", "", "abc"}) etLogLen.setText(text);
        assertEquals(2.5, activity.settings.getLogLen(), 1e-6);
        double f = measure(1000);
        assertEquals(shown(1000), f, Math.abs(shown(10)));
        // Velocity is 2 × log length × frequency, here 2 × 2.5 × f.
        assertEquals(2 * 2.5 * f, number(text(R.id.twVelocity)), 0.05);
    }

    @Test
    public void pauseStopsRecording() {
        start(true);
        // Holding the microphone keeps the reader inside its read while the screen pauses and resumes.
        synchronized (MainActivityTest.class) {
            // The reader is blocked on the class lock inside its read, so this checks that pause
            // stops recording and clears the running flag without waiting for the thread.
            controller.pause();
            assertEquals("Recording stopped.", text(R.id.recStatus));
            assertFalse(activity.recHelper.isAudioRecRunning.get());
            // Resume starts a new reader while the old one is still waiting on the lock.
            controller.resume();
        }
        assertEquals("Recording at 11025 hz", text(R.id.recStatus));
        // Once the lock is released, the old thread finishes its read and exits; the loop waits up
        // to about 2 seconds for one reader to remain.
        for (int n = 0; n < 100 && readers() > 1; n++) Util.sleep(20);
        assertEquals(1, readers());
    }

    static int readers() {
        int n = 0;
        // Counts live threads by name, so this depends on the app naming its reader thread exactly
        // this.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("AudioRecorder Thread")) n++;
        return n;
    }

    @Test
    public void menuOpensSettings() {
        start(true);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                     shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsRules() {
        // Settings is checked directly on the application context, without starting an activity.
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        // Each setter clamps: log length to at least 0.3, vmax to 500 through 12000, and record
        // length to 0.1 through 2.0.
        settings.setLogLen(0.1);
        assertEquals(0.3, settings.getLogLen(), 1e-6);
        settings.setVmax(20000);
        assertEquals(12000, settings.getVmax());
        settings.setVmax(100);
        assertEquals(500, settings.getVmax());
        settings.setRecordLength(0.01f);
        assertEquals(0.1, settings.getRecLen(), 1e-6);
        settings.setRecordLength(5);
        assertEquals(2.0, settings.getRecLen(), 1e-6);
        settings.setSampleRate(4000);
        settings.setVmax(6600);
        // At rate 4000 and vmax 6600, the maximum frequency comes out as 2000, half the sample
        // rate.
        assertEquals(2000, settings.getMaxF(), 1e-6);
        // A byte length below the minimum buffer size is raised to that minimum.
        settings.setBufferByteLen(1);
        assertEquals(settings.getMinBufferSize(), settings.getBufferByteLen());
        settings.setBufferSampLen(10001);
        // Two bytes per sample: 10001 samples store 20002 bytes, while an odd byte length of 20001
        // is rounded down to 20000.
        assertEquals(20002, settings.getBufferByteLen());
        settings.setBufferByteLen(20001);
        assertEquals(20000, settings.getBufferByteLen());
    }
}
