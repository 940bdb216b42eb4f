/*
 * Robolectric tests for the registration screen that the launcher opens, plus plain checks of the
 * Util helpers it relies on. launch() resolves the launcher intent through the package manager, so
 * the test follows the manifest instead of naming the activity. The key tests check that a refused
 * key leaves the stored key empty, starts nothing and keeps the screen open.
 */
package com.lannerio.resgrader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /** Starts the activity that the launcher intent resolves to, as Android does. */
    static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.lannerio.resgrader");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(intent, 0);
        // The class name comes from the manifest; asSubclass throws at once if it is not an
        // Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The resolved component is set on the intent, so the activity receives the same intent
        // the launcher would send.
        return Robolectric.buildActivity(cls, intent.setClassName(info.activityInfo.packageName, cls.getName()))
            .setup().get();
    }

    @Test
    public void launcherShowsDeviceId() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof RegisterActivity);
        String id = ((TextView)activity.findViewById(R.id.twDeviceId)).getText().toString();
        // Three id bytes give six upper-case hex digits.
        assertTrue(id.matches("[0-9A-F]{6}"));
        assertEquals(Util.binToReadable(Util.getUid()), id);
    }

    @Test
    public void wrongOrEmptyKeyIsRefused() throws Exception {
        Activity activity = launch();
        // A wrong key and an empty key must both be refused the same way.
        for (String key : new String[]{"ABC123", ""}) {
            ((EditText)activity.findViewById(R.id.etKey)).setText(key);
            activity.findViewById(R.id.btnRegister).performClick();
            assertEquals("Invalid registration key.", ShadowToast.getTextOfLatestToast());
            // A fresh Settings reads the stored value back, so this checks that nothing was saved.
            assertEquals("", new Settings(activity).getRegKey());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void gradeBands() {
        assertEquals("A", Util.velocityToGrade(4000));
        // A value just below each boundary falls into the next lower band.
        assertEquals("B", Util.velocityToGrade(3999.9));
        assertEquals("B", Util.velocityToGrade(3500));
        assertEquals("C", Util.velocityToGrade(3499.9));
        assertEquals("C", Util.velocityToGrade(3000));
        assertEquals("D", Util.velocityToGrade(2999.9));
    }

    @Test
    public void keyCodec() {
        // Lower-case hex is accepted on input, but output is always upper-case.
        byte[] key = Util.readableToBin("00FF7a");
        // 0xFF stored in a byte reads back as -1.
        assertArrayEquals(new byte[]{0, -1, 0x7A}, key);
        assertEquals("00FF7A", Util.binToReadable(key));
        assertEquals(0, Util.readableToBin("").length);
        Util.readableToBin("ZZ"); // a non-hex key must not throw
        // The result has the longer length; the third byte, 3, has no partner and is kept as is.
        assertArrayEquals(new byte[]{0x0F, 0x0F, 3}, Util.Comb(new byte[]{0x0A, 0x05, 3}, new byte[]{0x05, 0x0A}));
        // XOR with an empty array leaves the id unchanged.
        assertArrayEquals(Util.getUid(), Util.Comb(Util.getUid(), new byte[0]));
    }
}
