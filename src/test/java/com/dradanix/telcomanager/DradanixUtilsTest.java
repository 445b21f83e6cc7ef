/*
 * Tests DradanixUtils on a Robolectric dual-SIM phone. Before each test there is a new activity
 * holding both permissions, a fresh DradanixUtils object, and a cleared SimInfoHelper instance;
 * then the context and activity are set. insertSims, useTelephony and connect change the phone
 * each test sees. assertThrows checks the "code|text" message carried by the library's errors.
 */
package com.dradanix.telcomanager;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DradanixUtilsTest {
    /**
     * The message DradanixException builds: code 1000, a pipe, then the text.
     */
    private static final String CONTEXT_MISSING =
            "1000|Context cannot be null, please setContext(\"Context\") before call the library.";

    private Activity game;
    private DradanixUtils utils;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_NETWORK_STATE);
        new DradanixUtils(); // a new game run: instance() hands out a fresh object
        // ReflectionHelpers writes the private static field, so SIM data cached by an earlier test
        // cannot answer this test's getters.
        ReflectionHelpers.setStaticField(SimInfoHelper.class, "instance", null); // and no SIM data read yet
        utils = DradanixUtils.instance();
        utils.setContext(game);
        utils.setActivity(game);
    }

    /**
     * Only slot 0 takes the given data roaming setting; slot 1 always has it disabled, which
     * roamingOfTheNetworkAndOfASlot relies on.
     */
    private void insertSims(int dataRoaming) {
        shadowOf(game.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setIccId("8944100000000000011")
                        .setNumber("+447700900011").setMcc("234").setMnc("15").setCarrierName("Home Mobile")
                        .setDataRoaming(dataRoaming).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setIccId("8949200000000000012")
                        .setNumber("+4915100000012").setMcc("262").setMnc("2").setCarrierName("Second Net")
                        .setDataRoaming(SubscriptionManager.DATA_ROAMING_DISABLE).buildSubscriptionInfo());
    }

    /** A dual-SIM phone whose maker added per-slot IMEI methods; from Android 10 getImei is for privileged apps only. */
    public static class VendorTelephony extends TelephonyManager {
        public VendorTelephony(Context context) {
            super(context);
        }

        /**
         * GetIMEI(1) in the Lollipop test expects this value: "35000000000000" plus slot 1 gives
         * "350000000000001".
         */
        public String getDeviceIdGemini(int slot) {
            return "35000000000000" + slot;
        }

        @Override
        public String getImei(int slot) {
            // Throws as the platform does for an app without the privileged permission; the tests
            // expect GetIMEI to give null rather than pass the exception on.
            throw new SecurityException("getImei needs READ_PRIVILEGED_PHONE_STATE");
        }
    }

    private void useTelephony(TelephonyManager telephony) {
        // Only TELEPHONY_SERVICE lookups get the given manager; every other service, such as the
        // subscription manager filled by insertSims, still comes from the game.
        utils.setContext(new ContextWrapper(game) {
            @Override
            public Object getSystemService(String name) {
                return Context.TELEPHONY_SERVICE.equals(name) ? telephony : super.getSystemService(name);
            }
        });
    }

    private void connect(int type, boolean roaming) {
        // newInstance takes no roaming flag, so roaming is set on the NetworkInfo afterwards.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        network.setRoaming(roaming);
        // Each call replaces the active network, so a later connect overrides an earlier one
        // within the same test.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    @Test
    public void readsEachSimSlot() throws Exception {
        insertSims(SubscriptionManager.DATA_ROAMING_DISABLE);
        ShadowTelephonyManager telephony = shadowOf(game.getSystemService(TelephonyManager.class));
        telephony.setImei(0, "490154203237518");
        telephony.setImei(1, "356938035643809");

        assertEquals("8944100000000000011", utils.GetICCID(0));
        assertEquals("8949200000000000012", utils.GetICCID(1));
        assertEquals("490154203237518", utils.GetIMEI(0));
        assertEquals("356938035643809", utils.GetIMEI(1));
        assertEquals("+447700900011", utils.GetMSISDN(0));
        assertEquals("+4915100000012", utils.GetMSISDN(1));
        assertEquals(11, utils.GetSubID(0));
        assertEquals(12, utils.GetSubID(1));
        // MCC and MNC are set as strings and come back as ints: "234" gives 234, and "2" gives 2.
        assertEquals(234, utils.GetMCC(0));
        assertEquals(262, utils.GetMCC(1));
        assertEquals(15, utils.GetMNC(0));
        assertEquals(2, utils.GetMNC(1));
        assertTrue(utils.GetIfSimIsReady(0));
        assertTrue(utils.GetIfSimIsReady(1));
    }

    @Test
    public void imeiRefusedToTheAppLeavesTheOtherSimData() throws Exception {
        insertSims(SubscriptionManager.DATA_ROAMING_DISABLE);
        useTelephony(new VendorTelephony(game));

        assertNull(utils.GetIMEI(0));
        assertEquals("8944100000000000011", utils.GetICCID(0));
    }

    @Test
    public void simStateIsReadBeforeAndroid51EvenWhenVendorImeiMethodsWork() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 21 is one level below Android 5.1, so the older SIM state path runs; the finally
        // block puts the real value back so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            TelephonyManager telephony = new VendorTelephony(game);
            // Slot 0 absent and slot 1 ready, so GetIfSimIsReady must read the state for each slot
            // separately to tell the two apart.
            shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
            shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
            useTelephony(telephony);

            assertEquals("350000000000001", utils.GetIMEI(1));
            assertFalse(utils.GetIfSimIsReady(0));
            assertTrue(utils.GetIfSimIsReady(1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void countsActiveSims() throws Exception {
        insertSims(SubscriptionManager.DATA_ROAMING_DISABLE);
        assertEquals(2, utils.GetSimCount());
    }

    @Test
    public void carrierNameIsTheNetworksAtHomeAndTheSimsWhileRoaming() {
        ShadowTelephonyManager telephony = shadowOf(game.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperatorName("Visited Net");
        telephony.setSimOperatorName("Home Mobile");

        // Not roaming gives the network operator's name, "Visited Net"; once the network roams,
        // the SIM operator's name, "Home Mobile", is expected instead.
        connect(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("Visited Net", utils.AccessCarrierName());
        connect(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("Home Mobile", utils.AccessCarrierName());
    }

    @Test
    public void carrierNameOfASlot() {
        insertSims(SubscriptionManager.DATA_ROAMING_DISABLE);
        assertEquals("Home Mobile", utils.AccessCarrierNameWithPermission(0));
        assertEquals("Second Net", utils.AccessCarrierNameWithPermission(1));
    }

    @Test
    public void roamingOfTheNetworkAndOfASlot() {
        insertSims(SubscriptionManager.DATA_ROAMING_ENABLE);
        connect(ConnectivityManager.TYPE_MOBILE, true);
        // Network roaming is set on subscription 11, which is slot 0; subscription 12 is left
        // unset, so slot 1 reports false.
        shadowOf(game.getSystemService(SubscriptionManager.class)).setNetworkRoamingStatus(11, true);
        assertTrue(utils.IsRoaming());
        assertTrue(utils.IsRoamingWithPermission(0));
        assertFalse(utils.IsRoamingWithPermission(1));

        // Back home, with data roaming still allowed in slot 0's settings.
        connect(ConnectivityManager.TYPE_MOBILE, false);
        // Slot 0 still has data roaming enabled, yet false is expected: the slot check follows
        // network roaming, not the data roaming setting.
        shadowOf(game.getSystemService(SubscriptionManager.class)).setNetworkRoamingStatus(11, false);
        assertFalse(utils.IsRoaming());
        assertFalse(utils.IsRoamingWithPermission(0));
    }

    @Test
    public void tellsMobileFromWifi() {
        connect(ConnectivityManager.TYPE_MOBILE, false);
        assertTrue(utils.isConnectedMobile(game));
        assertFalse(utils.isConnectedWifi(game));

        connect(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(utils.isConnectedMobile(game));
        assertTrue(utils.isConnectedWifi(game));
    }

    @Test
    public void checksAndRequestsReadPhonePermission() throws Exception {
        assertTrue(utils.HasReadPhonePermission());
        // Denying the permission at runtime is enough to make the check false, even though the
        // manifest still declares it.
        shadowOf(game.getApplication()).denyPermissions(READ_PHONE_STATE);
        assertFalse(utils.HasReadPhonePermission());

        utils.RequestReadPhonePermission();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertEquals(READ_PHONE_STATE, request.requestedPermissions[0]);
    }

    @Test
    public void opensTheApplicationDetailsSettings() {
        utils.ForceGoToPermissionSetting("com.example.game");

        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.parse("package:com.example.game"), opened.getData());
    }

    @Test
    public void androidVersionAndInstaller() {
        game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.android.vending");

        // GetDeviceAndroidVersion is expected to match the SDK level the test runs at.
        assertEquals(35, utils.GetDeviceAndroidVersion());
        assertEquals("com.android.vending", utils.GetPackageInstaller());
    }

    @Test
    public void keyIsTheSha1OfTheSigningCertificate() throws Exception {
        byte[] certificate = getClass().getResourceAsStream("/signing-cert.der").readAllBytes();
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        // The certificate bytes become the app's only signature, so the key is a digest of exactly
        // these bytes, written as uppercase colon-separated hex.
        info.signatures = new Signature[] {new Signature(certificate)};

        assertEquals("63:DF:65:3D:08:68:91:B8:0B:8C:75:62:DF:3A:5D:BF:A0:5D:F1:DF", utils.getKey());
    }

    @Test
    public void rootedOnlyWithTestKeys() {
        // Only the tags change here; the test relies on none of RootDetector's paths existing on
        // the machine that runs it.
        ShadowBuild.setTags("test-keys");
        assertTrue(utils.isDeviceRooted());
        ShadowBuild.setTags("release-keys");
        assertFalse(utils.isDeviceRooted());
    }

    @Test
    public void simGettersFailWithoutContextOrPermission() throws Exception {
        // Granted in the manifest but not yet by the user: the phone refuses to tell, and nothing is read.
        shadowOf(game.getApplication()).denyPermissions(READ_PHONE_STATE);
        // The permission is denied both at runtime and in the telephony shadow, so reads throw
        // SecurityException; the library is expected to give false and null instead.
        shadowOf(game.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertFalse(utils.GetIfSimIsReady(0));
        assertNull(utils.GetIMEI(0));

        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        // Once READ_PHONE_STATE is no longer declared in the manifest, the getters throw error
        // 1003 instead of returning empty values.
        info.requestedPermissions = new String[] {ACCESS_NETWORK_STATE};
        assertThrows("1003|Grant READ_PHONE_STATE permission to access Device info.", () -> utils.GetICCID(0));

        // The new object has no context, so each getter fails with code 1000 before reading
        // anything.
        new DradanixUtils(); // a game that has not called setContext yet
        assertThrows(CONTEXT_MISSING, () -> DradanixUtils.instance().GetICCID(0));
        assertThrows(CONTEXT_MISSING, () -> DradanixUtils.instance().GetSimCount());
    }

    @Test
    public void otherSlotsGiveEmptyValues() throws Exception {
        insertSims(SubscriptionManager.DATA_ROAMING_DISABLE);
        // Slots 2 and -1 match no SIM, and they give empty strings, zeros and false rather than
        // throwing.
        assertEquals("", utils.GetICCID(2));
        assertEquals("", utils.GetIMEI(-1));
        assertEquals("", utils.GetMSISDN(2));
        assertEquals(0, utils.GetSubID(2));
        assertEquals(0, utils.GetMCC(2));
        assertEquals(0, utils.GetMNC(2));
        assertFalse(utils.GetIfSimIsReady(2));
    }

    @Test
    public void emptyPackageNameOpensNothing() {
        utils.ForceGoToPermissionSetting("");

        assertNull(shadowOf(game).getNextStartedActivity());
        // An empty package name starts no intent and sends an error message to the game instead.
        assertTrue(UnityMessages.sent().contains("UtilsErrorResponse: Null package name!"));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Any exception type passes if its message matches. fail throws AssertionError, which is not
     * an Exception, so a call that does not throw escapes the catch and the test fails.
     */
    private static void assertThrows(String message, Call call) {
        try {
            call.run();
            fail("no exception");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
