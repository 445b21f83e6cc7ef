package com.dradanix.telcomanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * SIM toolkit
 */

public class DradanixUtils {
    /**
     * Unity messages go to the game object named by sdkTag and call either errorMethodName or
     * logMethodName on it, so these strings must match the names on the Unity side.
     */
    static String sdkTag = "DradanixSdk";
    static String errorMethodName = "UtilsErrorResponse";
    static String logMethodName = "UtilsLogResponse";
    private static DradanixUtils instance;
    private Activity activity;
    private Context context;

    /**
     * Every construction replaces the shared instance, so an object built directly with new
     * becomes the one that instance() returns.
     */
    public DradanixUtils () {
        instance = this; // setting "this" as an instance
    }

    /**
     * All per-slot getters go through here. It fails with code 1000 when setContext was never
     * called and with 1003 when READ_PHONE_STATE is not granted; otherwise it returns the cached
     * or reloaded SIM data.
     */
    private SimInfoHelper requireSimHelper() throws Exception {
        if (this.context == null) {
            throw new Exception("1000|Context cannot be null, please setContext(\"Context\") before call the library.");
        }

        if (this.context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", this.context.getPackageName())
                == PackageManager.PERMISSION_DENIED) {
            String reason;
            // From API 23 this permission is granted at runtime, so a denial means the user has
            // not granted it. Below 23 only a missing manifest entry can deny it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                reason = "Grant READ_PHONE_STATE permission to access Device info.";
            } else {
                reason = "Cannot found android.permission.READ_PHONE_STATE in AndroidManifest.xml.";
            }
            throw new DradanixException(1003, reason);
        } else {
            return SimInfoHelper.getInstance(this.context);
        }
    }

    /**
     * Converts binary data to string with colon-separated sequence of hex coded bytes.
     * This method is used to convert certificate fingerprints.
     * It is used in getSigningCertSha1().
     */
    private String toColonHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);

        for (int j = 0; j < bytes.length; j++) {
            // Integer.toHexString widens the signed byte, so -128 gives "ffffff80" and 10 gives
            // "a". The two adjustments below turn these into "80" and "0a", so those two bytes
            // come out as "0A:80".
            String hex = Integer.toHexString(bytes[j]);
            int l = hex.length();
            if (l == 1) {
                hex = "0" + hex;
            }
            if (l > 2) {
                hex = hex.substring(l - 2, l);
            }
            out.append(hex.toUpperCase(Locale.getDefault()));
            // Colons go only between bytes, so a 20-byte SHA-1 digest yields 59 characters.
            if (j < bytes.length - 1) {
                out.append(':');
            }
        }
        return out.toString();
    }

    /**
     * Gets SHA1 fingerprint of the apk certificate.
     *
     * Function uses signature information taken from package info
     * provided by PackageManager.
     *
     */
    private String getSigningCertSha1() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            // Each failing step below leaves its result null and the later steps are skipped, so
            // the method returns null instead of throwing.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Signature[] signatures = packageInfo != null ? packageInfo.signatures : null;
        // Only the first signature is fingerprinted.
        byte[] cert = signatures != null ? signatures[0].toByteArray() : null;
        ByteArrayInputStream input = cert != null ? new ByteArrayInputStream(cert) : null;

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        X509Certificate c = null;
        if (input != null && cf != null) {
            try {
                c = (X509Certificate) cf.generateCertificate(input);
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }

        String hexString = null;
        try {
            if (c != null) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                // The digest covers the whole DER-encoded certificate, not only its public key.
                byte[] digest = md.digest(c.getEncoded());
                hexString = toColonHex(digest);
            }
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return hexString;
    }

    /**
     * Creates a PendingIntent instance targeting a BroadcastReceiver
     *
     * @return A pending intent instance referencing still not instantiated BroadcastReceiver for one time SMS token read.
     */
    private PendingIntent createSmsReceiverIntent() {
        if (context == null) {
            UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Empty Context");
            return null;
        }
        Intent intent = new Intent(context, SmsTokenReceiver.class);
        intent.setAction("com.dradanix.telcomanager.ONE_TIME_SMS_READ");

        // Request code 1069 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
        // for this action instead of creating new ones.
        return PendingIntent.getBroadcast(context,
                1069,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Creates the singleton instance
     */
    static public DradanixUtils instance() {
        if (instance == null) {
            instance = new DradanixUtils();
        }
        return instance;
    }

    /**
     * Accesses carrier/operator name without requiring permissions
     */
    public String AccessCarrierName () {
        TelephonyManager telephonyManager = null;
        try {
            // A null context makes this call throw; that case is reported to Unity and rethrown.
            // Any other failure leaves telephonyManager null and leads to "null" below.
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception ex) {
            if (this.context == null) {
                UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "1000|Context cannot be null, please setContext(\"Context\") before call the library.");
                throw ex;
            }
        }

        // While roaming, the SIM operator (home carrier) name is reported instead of the visited
        // network's name. IsRoaming returns false whenever it cannot tell, and then the network
        // name is used.
        if (this.IsRoaming()) {
            // When no name is available, the literal four-character string "null" is returned, not
            // a null reference.
            if (telephonyManager != null && telephonyManager.getSimOperatorName() != null) {
                return telephonyManager.getSimOperatorName();
            } else {
                // Cant get SIM operator name.
                return "null";
            }
        } else {
            if (telephonyManager != null && telephonyManager.getNetworkOperatorName() != null) {
                return telephonyManager.getNetworkOperatorName();
            } else {
                // Cant get Network operator name.
                return "null";
            }
        }
    }

    /**
     * Accesses carrier/operator name by requiring permissions
     */
    public String AccessCarrierNameWithPermission (int id) {
        // id is a SIM slot index, not a subscription ID. Below API 22 this returns null without
        // any Unity message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionInfo info = SimInfoHelper.getSubscriptionInfo(context, id);
            if (info != null) {
                return info.getCarrierName().toString();
            } else {
                UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Sub Info is null");
                return null;
            }
        }
        return null;
    }

    /**
     * Forces to go to permission setting for the app
     */
    public void ForceGoToPermissionSetting (String name) {
        // name is the package whose settings page is opened. A null or empty name is reported and
        // nothing is opened.
        if (name == null || name.isEmpty()) {
            UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Null package name!");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", name, null);
        intent.setData(uri);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns a phone's android version
     */
    public int GetDeviceAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Retrieves ICCID of a SIM specified by simSlot
     * @param simSlot Slot number, 0 or 1
     * @return ICCID of a SIM
     */
    public String GetICCID(int simSlot) throws Exception {
        // Only slots 0 and 1 exist. Any other slot returns "" without checking context or
        // permission, so no exception is thrown for it.
        if (simSlot == 0) {
            return requireSimHelper().getIccIdSim0();
        } else if (simSlot == 1) {
            return requireSimHelper().getIccIdSim1();
        } else {
            return "";
        }
    }

    /**
     * Retrieves IMEI of a SIM specified by simSlot
     * @param simSlot Slot number, 0 or 1
     * @return IMEI of a SIM
     */
    public String GetIMEI (int simSlot) throws Exception {
        if (simSlot == 0) {
            return requireSimHelper().getImeiSim0();
        } else if (simSlot == 1) {
            return requireSimHelper().getImeiSim1();
        } else {
            return "";
        }
    }

    /**
     * Retrieves a boolean identifying whether a SIM is ready for read
     * @param simSlot Slot number, 0 or 1
     * @return a boolean identifying whether the SIM specified is ready for read or not
     */
    public boolean GetIfSimIsReady(int simSlot) throws Exception {
        // Other slots return false without any context or permission check.
        if (simSlot == 0) {
            return requireSimHelper().isReadySim0();
        } else if (simSlot == 1) {
            return requireSimHelper().isReadySim1();
        } else {
            return false;
        }
    }

    /**
     * Retrieves Mobile Country Code of a MNO specified by simSlot
     * @param simSlot Slot number, 0 or 1
     * @return Mobile Country Code of a MNO specified by simSlot
     */
    public int GetMCC (int simSlot) throws Exception {
        // Other slots return 0, which is also the value for a slot that was never loaded.
        if (simSlot == 0) {
            return requireSimHelper().getMccSim0();
        } else if (simSlot == 1) {
            return requireSimHelper().getMccSim1();
        } else {
            return 0;
        }
    }

    /**
     * Retrieves Mobile Network Code of a MNO specified by simSlot
     * @param simSlot Slot number, 0 or 1
     * @return Mobile Network Code of a MNO specified by simSlot
     */
    public int GetMNC (int simSlot) throws Exception {
        if (simSlot == 0) {
            return requireSimHelper().getMncSim0();
        } else if (simSlot == 1) {
            return requireSimHelper().getMncSim1();
        } else {
            return 0;
        }
    }

    /**
     * Retrieves MSISDN of a SIM specified by simSlot
     * @param simSlot Slot number, 0 or 1
     * @return MSISDN of a SIM specified by simSlot
     */
    public String GetMSISDN (int simSlot) throws Exception {
        if (simSlot == 0) {
            return requireSimHelper().getNumberSim0();
        } else if (simSlot == 1) {
            return requireSimHelper().getNumberSim1();
        } else {
            return "";
        }
    }

    public String GetPackageInstaller() {
        final String packageName = this.context.getPackageName();
        PackageManager packageManager = this.context.getPackageManager();

        // Null when the installer is unknown, for example for an app installed over adb.
        return packageManager.getInstallerPackageName(packageName);
    }

    public int GetSimCount() throws Exception {
        if (this.context == null) {
            throw new Exception("1000|Context cannot be null, please setContext(\"Context\") before call the library.");
        }

        // Returns 0 below API 22 or without READ_PHONE_STATE. The count is of active
        // subscriptions, not physical slots.
        return SimInfoHelper.getSimCount(context);
    }

    /**
     * Retrieves subscription ID of a SIM.
     * @param simSlot Slot number, 0 or 1
     * @return Subscription ID of a SIM specified by simSlot
     */
    public int GetSubID (int simSlot) throws Exception {
        if (simSlot == 0) {
            return requireSimHelper().getSubIdSim0();
        } else if (simSlot == 1) {
            return requireSimHelper().getSubIdSim1();
        } else {
            return 0;
        }
    }

    public boolean HasReadPhonePermission() throws Exception {
        if (this.context == null) {
            throw new Exception("1000|Context cannot be null, please setContext(\"Context\") before call the library.");
        }

        return SimInfoHelper.hasReadPhonePermission(this.context);
    }

    /**
     * Checks whether the device is roaming or not
     * @return whether the device is roaming
     */
    public boolean IsRoaming () {
        // False is returned both when the permission is missing and when there is no active
        // network, so false does not prove the device is on its home network.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            // Network State Permission Missing
            UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Network State Permission Missing");
            return false;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (ni != null) {
                // This is the roaming state of whichever network is active, which may be Wi-Fi
                // rather than mobile.
                return ni.isRoaming();
            } else {
                // NetInfo Missing
                UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "NetInfo Missing");
                return false;
            }
        }
    }

    /**
     * Checks whether the device is roaming or not by requiring permissions
     * @return whether the device is roaming
     */
    public boolean IsRoamingWithPermission(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionInfo info = SimInfoHelper.getSubscriptionInfo(this.context, id);
            if (info != null) {
                // Whether the slot's subscription is roaming on the network it uses now. Null info
                // (permission missing, or no active subscription in that slot) yields false.
                return SubscriptionManager.from(this.context).isNetworkRoaming(info.getSubscriptionId());
            } else {
                UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Grant READ_PHONE_STATE permission to access Device info.");
                return false;
            }
        } else {
            // isRoaming with permission does not work with Android version older than 5.1
            UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "isRoaming with permission does not work with Android version older than 5.1");
        }
        return false;
    }

    public void RequestReadPhonePermission () throws Exception {
        if (this.context == null) {
            throw new Exception("1000|Context cannot be null, please setContext(\"Context\") before call the library.");
        }

        // The context must be an Activity. The result arrives in that Activity's
        // onRequestPermissionsResult with request code 1003.
        SimInfoHelper.requestReadPhonePermission(this.context);
    }

    public void SetUpGMSPhonePicker () {
        // Does nothing until setActivity has been called.
        if (activity != null) {
            DradanixPhoneAuth.startPhoneAuth(activity);
        }
    }

    public String SetUpSmsToken () {
        String token = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the system returns a token to put in the SMS text; an incoming SMS
            // containing it fires the receiver intent without READ_SMS. Below API 26 an empty
            // string is returned, as it is when no context was set.
            PendingIntent receiverIntent = createSmsReceiverIntent();
            if (receiverIntent != null) {
                token = SmsManager.getDefault().createAppSpecificSmsToken(receiverIntent);
            }
        }
        return token;
    }

    /**
     * Package-private, so only code in this package can report a verified SMS.
     */
    void onSmsVerified (String message) {
        UnityPlayer.UnitySendMessage(sdkTag, logMethodName, "Sms received and verified! - " + message);
    }


    /**
     *  Returns hash/fingerprint of the apps signing key
     * @return key fingerprint/hash of the apps signing key
     */
    public String getKey () {
        return getSigningCertSha1();
    }

    /**
     * Uses the context passed in, not the one from setContext.
     */
    public boolean isConnectedMobile (Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isConnectedWifi (Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isDeviceRooted () {
        return RootDetector.isRooted();
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    /**
     * Must be called before any method that reads SIM, network or package data. The context is
     * kept for the life of the shared instance.
     */
    public void setContext(Context c) {
        context = c;
    }
}
