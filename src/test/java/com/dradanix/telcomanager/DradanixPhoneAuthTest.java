/*
 * Tests the phone-number hint flow: SetUpGMSPhonePicker on the game activity starts
 * DradanixPhoneAuth, which starts the Play services picker for a result with request code 1001.
 * Each test feeds the picker's answer back through the activity's shadow, then reads the game's
 * messages from the log through UnityMessages. A new DradanixUtils before each test means no test
 * inherits an activity set by another.
 */
package com.dradanix.telcomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DradanixPhoneAuthTest {
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, the activity set by an earlier test would stay on the shared object, and
        // pickerNeedsTheActivity would find the picker started.
        new DradanixUtils(); // a new game run: instance() hands out a fresh object
    }

    /** Android runs the activity that SetUpGMSPhonePicker started. */
    private DradanixPhoneAuth openPicker() {
        DradanixUtils.instance().setActivity(game);
        DradanixUtils.instance().SetUpGMSPhonePicker();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(DradanixPhoneAuth.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DradanixPhoneAuth.class, started).setup().get();
    }

    /** The Play services picker answers the request the activity started, as Android hands it back. */
    private static void answer(DradanixPhoneAuth auth, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(auth);
        // Both peeks leave the intent queued, and receiveResult needs it there to match the answer
        // to the request it was started for.
        assertEquals(1001, shadow.peekNextStartedActivityForResult().requestCode);
        shadow.receiveResult(shadow.peekNextStartedActivity(), resultCode, data);
    }

    @Test
    public void pickedNumberReachesTheGame() {
        DradanixPhoneAuth auth = openPicker();
        Credential picked = new Credential.Builder("+447700900123").build();
        answer(auth, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, picked));

        assertTrue(UnityMessages.sent().contains("UtilsLogResponse: Credentials obtained! - +447700900123"));
        // Finishing after either answer shows the activity closes itself rather than staying over
        // the game.
        assertTrue(auth.isFinishing());
    }

    @Test
    public void cancelledPickIsReported() {
        DradanixPhoneAuth auth = openPicker();
        answer(auth, Activity.RESULT_CANCELED, null);

        assertTrue(UnityMessages.sent().contains("UtilsLogResponse: Credentials unable to be obtained!"));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void pickerNeedsTheActivity() {
        DradanixUtils.instance().SetUpGMSPhonePicker();

        // Neither the application nor the game started anything, so with no activity set the
        // library does not fall back to another context.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
