/*
 * Listens for a custom broadcast carrying SMS parts and joins their bodies into one text. That
 * text goes to the shared DradanixUtils instance through onSmsVerified. Each early exit, including
 * a null intent, an empty text or a missing instance, is reported to Unity as a log message
 * instead.
 */
package com.dradanix.telcomanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.unity3d.player.UnityPlayer;

public class SmsTokenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName,"On Create SMS Token Activity!!");

        // Telephony.Sms.Intents.getMessagesFromIntent needs API 19. On older devices, only the
        // first log line is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (intent == null) {
                UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName,"Intent is Null!!");
                return;
            }

            // The constant is on the left so a null action compares false. Any other action is
            // ignored silently.
            if ("com.dradanix.telcomanager.ONE_TIME_SMS_READ"
                    .equals(intent.getAction())) {
                // The bodies of the message parts are joined in order
                String message = "";
                for (SmsMessage smsMessage : Telephony.Sms.Intents
                        .getMessagesFromIntent(intent)) {
                    message += smsMessage.getDisplayMessageBody();
                }
                // An empty join, for example from no parts or from parts with empty bodies, is
                // logged instead of forwarded.
                if (!message.equals("")) {

                    // If the shared instance is null, the text is dropped and only a log message
                    // is sent.
                    if(DradanixUtils.instance() != null){
                        DradanixUtils.instance().onSmsVerified(message);
                    }else{
                        UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName,"Dradanix Utils Instance is Null!!");
                    }

                }else{
                    UnityPlayer.UnitySendMessage(DradanixUtils.sdkTag,DradanixUtils.logMethodName,"Sms is empty");
                }
            }
        }

    }
}
