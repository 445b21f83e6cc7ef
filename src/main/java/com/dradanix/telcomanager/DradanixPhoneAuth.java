/*
 * Runs a phone-number hint picker from Google Play services and reports each step to Unity as log
 * messages. startPhoneAuth launches this activity. onCreate builds the hint request and a
 * credentials client, then starts the picker under request code 1001. onActivityResult receives
 * the picker's answer, logs the result code and, on success, the chosen credential's id, then
 * closes the activity. The picked value goes only into a log message.
 */
package com.dradanix.telcomanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

public class DradanixPhoneAuth extends Activity {

    /**
     * Starts the flow from any running activity. FLAG_ACTIVITY_CLEAR_TOP brings forward an
     * instance of this activity already in the task, closing activities above it, instead of
     * stacking a second copy.
     */
    public static void startPhoneAuth(Activity currentActivity){
        Intent intent = new Intent(currentActivity, DradanixPhoneAuth.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentActivity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the request code used in onCreate. Results for other codes are not logged,
        // but the activity still finishes below.
        if (requestCode == 1001) {
            UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName, "Result code from activity result: " + resultCode);
            if (resultCode == RESULT_OK) {
                // On RESULT_OK, the picked Credential is carried under Credential.EXTRA_KEY. Its
                // id holds the chosen phone number.
                Credential cred = data.getParcelableExtra(Credential.EXTRA_KEY);
                UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName, "Credentials obtained! - " + cred.getId());
            } else {
                UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName, "Credentials unable to be obtained!");
            }
        }
        // Finishing after every result stops this activity, which sets no content view, from
        // lingering once the picker closes.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName, "Requesting Phone Number Hint");
        // setPhoneNumberIdentifierSupported(true) asks the picker to offer phone numbers as hints.
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                googleApiClient, hintRequest);

        try {
            // Uses request code 1001 with no fill-in intent and no flags, so the outcome comes
            // back through onActivityResult.
            startIntentSenderForResult(
                    intent.getIntentSender(),
                    1001,
                    null,
                    0,
                    0,
                    0);
        } catch (IntentSender.SendIntentException e) {
            // If the sender cannot start, no result will ever arrive, so the failure is logged and
            // the activity closes at once.
            e.printStackTrace();
            UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName, "Credentials unable to be obtained!");
            finish();
        }
    }
}
