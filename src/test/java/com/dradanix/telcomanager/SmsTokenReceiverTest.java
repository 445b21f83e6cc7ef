/*
 * Tests the SMS path: a token from SetUpSmsToken, delivered through SmsServiceShadow, must reach
 * the game with the full body, and SmsTokenReceiver called directly with no PDUs must report an
 * empty SMS.
 */
package com.dradanix.telcomanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dradanix.telcomanager.device.SmsServiceShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsTokenReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void smsCarryingTheTokenReachesTheGame() throws Exception {
        // Only the application context is set, which shows the token path needs no activity.
        DradanixUtils.instance().setContext(app);
        String token = DradanixUtils.instance().SetUpSmsToken();

        assertFalse(token.isEmpty());
        assertTrue(SmsServiceShadow.receiveSms(app, "+15550100", "Your code " + token));
        // The PendingIntent's broadcast is queued on the main looper; idling it delivers the
        // message before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UnityMessages.sent().contains("UtilsLogResponse: Sms received and verified! - Your code " + token));
    }

    @Test
    public void smsWithNoBodyIsEmpty() {
        Intent noParts = new Intent("com.dradanix.telcomanager.ONE_TIME_SMS_READ")
                .putExtra("pdus", new byte[0][])
                .putExtra("format", "3gpp");
        // The receiver is called directly with the intent, so no PendingIntent or token is
        // involved.
        new SmsTokenReceiver().onReceive(app, noParts);

        assertTrue(UnityMessages.sent().contains("UtilsLogResponse: Sms is empty"));
    }
}
