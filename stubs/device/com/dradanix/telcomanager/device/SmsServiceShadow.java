/*
 * Stand-in for the phone's SMS service, which Robolectric does not have: there the real
 * SmsManager.createAppSpecificSmsToken throws "Sms is not supported". A Robolectric shadow of
 * SmsManager, registered in robolectric.properties, with only what the one-time SMS token needs:
 * each createAppSpecificSmsToken call makes a fresh token and keeps that call's PendingIntent, and
 * receiveSms plays an incoming SMS, firing the PendingIntent of the token its body holds with the
 * message in "pdus" and "format" extras, as the phone does.
 */
package com.dradanix.telcomanager.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

@Implements(SmsManager.class)
public class SmsServiceShadow extends ShadowSmsManager {
    private static final Map<String, PendingIntent> tokens = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    @Implementation
    protected String createAppSpecificSmsToken(PendingIntent intent) {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, intent);
        return token;
    }

    /**
     * An SMS from sender arrives. The first token its body holds is used up and its PendingIntent
     * fired with the message; returns false when the body holds none.
     */
    public static boolean receiveSms(Context context, String sender, String body) throws PendingIntent.CanceledException {
        for (Iterator<Map.Entry<String, PendingIntent>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PendingIntent> entry = it.next();
            if (body.contains(entry.getKey())) {
                it.remove();
                Intent message = new Intent();
                message.putExtra("pdus", new byte[][] {deliverPdu(sender, body)});
                message.putExtra("format", "3gpp");
                entry.getValue().send(context, 0, message);
                return true;
            }
        }
        return false;
    }

    /**
     * A 3GPP TS 23.040 SMS-DELIVER PDU with no service centre address and the body in UCS-2.
     */
    private static byte[] deliverPdu(String sender, String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // A real phone splits a longer message across several PDUs in the "pdus" array; this stub
        // throws instead.
        if (text.length > 140) {
            throw new IllegalArgumentException("One SMS holds 70 UCS-2 characters");
        }
        String digits = sender.replace("+", "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        pdu.write(digits.length());
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        SimpleDateFormat stamp = new SimpleDateFormat("yyMMddHHmmss");
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        writeSemiOctets(pdu, stamp.format(new Date()) + "00");
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /**
     * Two digits to an octet, the first in the low nibble; an odd last digit is padded with F.
     */
    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
    }

    @Resetter
    public static void reset() {
        ShadowSmsManager.reset();
        tokens.clear();
    }
}
