/*
 * Drives every public call of the library once on a Robolectric phone that preparePhone fills with
 * two SIMs, IMEIs, a connected mobile network, an installer and a signing certificate, and prints
 * each result. Log output is routed to standard output first, so what the library sends the game
 * is printed among the results. All calls go through the one shared DradanixUtils object, which
 * needs the activity as both context and activity before any call. The last two steps need their
 * events played back by hand: the picker's answer is fed to DradanixPhoneAuth through its shadow,
 * and the SMS holding the token is delivered by SmsServiceShadow and then the main looper is run.
 */
package com.dradanix.telcomanager.example;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.dradanix.telcomanager.DradanixPhoneAuth;
import com.dradanix.telcomanager.DradanixUtils;
import com.dradanix.telcomanager.device.SmsServiceShadow;
import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The start: the Unity game's part, on a Robolectric phone with two SIMs and a mobile network.
 * It calls each job once and prints what it returns; the messages the library sends the game
 * through UnityPlayer show in the same output, tagged DradanixSdk.
 */
@RunWith(RobolectricTestRunner.class)
public class TelcoManagerExample {

    @Test
    public void run() throws Exception {
        // Must come before anything logs; otherwise the messages written through android.util.Log,
        // including the game's DradanixSdk ones, never reach the console.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadows are filled before the first library call, so every getter below reads the
        // SIMs, IMEIs, network, installer and certificate set there.
        preparePhone(game);

        DradanixUtils utils = DradanixUtils.instance();
        // Without a context the getters fail with code 1000, and without an activity the phone
        // picker starts nothing, as the tests show.
        utils.setContext(game);
        utils.setActivity(game);

        // Slots 0 and 1 match the SIM slot indexes given to the two subscriptions; the tests show
        // any other slot gives empty strings, zeros and false.
        for (int slot = 0; slot < 2; slot++) {
            print("GetICCID(" + slot + ")", utils.GetICCID(slot));
            print("GetIMEI(" + slot + ")", utils.GetIMEI(slot));
            print("GetMSISDN(" + slot + ")", utils.GetMSISDN(slot));
            print("GetSubID(" + slot + ")", utils.GetSubID(slot));
            print("GetMCC(" + slot + ")", utils.GetMCC(slot));
            print("GetMNC(" + slot + ")", utils.GetMNC(slot));
            print("GetIfSimIsReady(" + slot + ")", utils.GetIfSimIsReady(slot));
        }
        print("GetSimCount()", utils.GetSimCount());
        print("AccessCarrierName()", utils.AccessCarrierName());
        // The argument is a slot index, so this asks about the second SIM, whose carrier name is
        // "Rift Mobile".
        print("AccessCarrierNameWithPermission(1)", utils.AccessCarrierNameWithPermission(1));
        print("IsRoaming()", utils.IsRoaming());
        print("IsRoamingWithPermission(1)", utils.IsRoamingWithPermission(1));
        // The active network is TYPE_MOBILE, so the mobile check should hold and the Wi-Fi check
        // should not.
        print("isConnectedMobile(game)", utils.isConnectedMobile(game));
        print("isConnectedWifi(game)", utils.isConnectedWifi(game));
        print("HasReadPhonePermission()", utils.HasReadPhonePermission());
        utils.RequestReadPhonePermission();
        // The shadow only records the permission request, and it gives back the request code the
        // library used.
        print("RequestReadPhonePermission() asked with request code",
                shadowOf(game).getLastRequestedPermission().requestCode);
        utils.ForceGoToPermissionSetting(game.getPackageName());
        // getNextStartedActivity also removes the settings intent from the queue, so the next call
        // after SetUpGMSPhonePicker returns the picker's intent rather than this one.
        print("ForceGoToPermissionSetting(package) opened", shadowOf(game).getNextStartedActivity().getData());
        print("GetDeviceAndroidVersion()", utils.GetDeviceAndroidVersion());
        print("GetPackageInstaller()", utils.GetPackageInstaller());
        print("getKey()", utils.getKey());
        print("isDeviceRooted()", utils.isDeviceRooted());

        // The phone-number hint picker: Android runs the activity that the call started, and the
        // Play services picker answers it with the number the player picked.
        utils.SetUpGMSPhonePicker();
        // Android would start DradanixPhoneAuth from the intent the library queued, so it is built
        // from that intent here.
        DradanixPhoneAuth auth = Robolectric
                .buildActivity(DradanixPhoneAuth.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity picker = shadowOf(auth);
        Credential picked = new Credential.Builder("+254711000222").build();
        // The intent DradanixPhoneAuth started is answered with RESULT_OK and a Credential under
        // EXTRA_KEY, which is the shape the picker returns.
        picker.receiveResult(picker.peekNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, picked));

        // The one-time SMS token: the game's server sends it back in an SMS.
        String token = utils.SetUpSmsToken();
        // The token comes from SmsManager.createAppSpecificSmsToken, which SmsServiceShadow
        // answers under Robolectric.
        print("SetUpSmsToken()", token);
        // receiveSms fires the PendingIntent only when the body contains a token it issued, and a
        // body longer than 70 UCS-2 characters would throw.
        SmsServiceShadow.receiveSms(game, "+254700000999", "Your Dradanix code is " + token);
        // The PendingIntent's broadcast waits on the main looper, so idling it delivers the SMS to
        // the receiver before run returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void preparePhone(Activity game) throws Exception {
        // READ_PHONE_STATE is needed for the SIM getters and ACCESS_NETWORK_STATE for the network
        // checks.
        shadowOf(game.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_NETWORK_STATE);
        // Subscription ids 1 and 2 sit in slots 0 and 1, and only the second SIM has data roaming
        // enabled.
        shadowOf(game.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId("8925402000000000001")
                        .setNumber("+254711000111").setMcc("639").setMnc("2").setCarrierName("Savanna Tel")
                        .buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setIccId("8925403000000000002")
                        .setNumber("+254733000222").setMcc("639").setMnc("3").setCarrierName("Rift Mobile")
                        .setDataRoaming(SubscriptionManager.DATA_ROAMING_ENABLE).buildSubscriptionInfo());
        ShadowTelephonyManager telephony = shadowOf(game.getSystemService(TelephonyManager.class));
        telephony.setImei(0, "353918051234563");
        telephony.setImei(1, "353918051234571");
        telephony.setNetworkOperatorName("Savanna Tel");
        telephony.setSimOperatorName("Savanna Tel");
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // GetPackageInstaller reads this value back, so it should print "com.android.vending".
        game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.android.vending");
        byte[] certificate = TelcoManagerExample.class.getResourceAsStream("/signing-cert.der").readAllBytes();
        // The mutable PackageInfo is the one the package manager hands to the app, so the
        // certificate read from the resource becomes the app signature that getKey hashes.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
    }

    /**
     * Each line reads "call = result", and String concatenation prints a null result as "null".
     */
    private static void print(String call, Object result) {
        System.out.println(call + " = " + result);
    }
}
