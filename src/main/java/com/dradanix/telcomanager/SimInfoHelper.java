/*
 * Builds and caches one shared, process-wide record of SIM details for slots 0 and 1, and supplies
 * it to callers through package-private getters. getInstance returns the cached record unless none
 * exists yet or the subscriptionsChanged flag is set, in which case loadSimInfo fills it again. On
 * API 22 and later with READ_PHONE_STATE granted, loadSimInfo reads each slot's SubscriptionInfo
 * through getSubscriptionInfo. That call also creates the static SubscriptionManager and registers
 * the change listener that sets the flag. Otherwise it falls back to the line-1 number, the device
 * ID and vendor-specific TelephonyManager methods found by reflection. Errors and debug logs are
 * reported to Unity through UnitySendMessage, and the static state is read and written without
 * synchronization.
 */
package com.dradanix.telcomanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public final class SimInfoHelper {

    private static SimInfoHelper instance;
    private static SubscriptionManager subscriptionManager;
    /**
     * Set to true by the subscriptions-changed listener and cleared at the start of each reload.
     * getInstance checks it, so the next call after a SIM change rebuilds the cached data.
     */
    private static boolean subscriptionsChanged = false;
    /**
     * Static, so the subscription listener is added at most once per process, however many times
     * getSubscriptionInfo runs.
     */
    private static boolean listenerRegistered = false;

    /**
     * Per-slot values keep their Java defaults (0, null or false) until a load stores something.
     * When a slot is found empty, a reload resets only its ready flag, so the other fields keep
     * what an earlier load stored.
     */
    private int mccSim0, mccSim1;
    private int mncSim0, mncSim1;

    private String numberSim0, numberSim1;
    private String imeiSim0, imeiSim1;
    private String iccIdSim0, iccIdSim1;

    private int subIdSim0, subIdSim1;
    private boolean readySim0, readySim1;
    /**
     * Marks the default data slot: 1 means this slot's subscription is the default for data, 0
     * means it is not, and -1 means both SIMs are ready but the default could not be determined
     * (before API 24).
     */
    private int dataSlot0, dataSlot1;

    private static String sdkTag = "DradanixSdk";
    private static String errorMethodName = "UtilsErrorResponse";
    private static String logMethodName = "UtilsLogResponse";


    private SimInfoHelper() {}

    /**
     * The id is a SIM slot index, not a subscription ID. The method returns the active
     * subscription in that slot, or null when the API level is below 22, the permission is
     * missing, or the slot has no active subscription.
     */
    static SubscriptionInfo getSubscriptionInfo (Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (subscriptionManager == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // API 23 added getSystemService(Class); on 5.1 the manager comes from
                    // SubscriptionManager.from instead.
                    subscriptionManager = context.getSystemService(SubscriptionManager.class);
                } else {
                    subscriptionManager = SubscriptionManager.from(context);
                }
            }

            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (!listenerRegistered) {
                    // The listener only raises the flag; the data is actually re-read on the next
                    // getInstance call.
                    subscriptionManager.addOnSubscriptionsChangedListener(new SubscriptionManager.OnSubscriptionsChangedListener() {
                        @Override
                        public void onSubscriptionsChanged() {
                            subscriptionsChanged = true;
                            UnityPlayer.UnitySendMessage(sdkTag, logMethodName, "Subscription changed, force recheck to be done.");
                        }
                    });
                    UnityPlayer.UnitySendMessage(sdkTag, logMethodName, "OnSubscriptionsChangedListener added.");
                    listenerRegistered = true;
                }
                return subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(id);
            } else {
                UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "READ_PHONE_STATE Permission not granted");
                return null;
            }
        } else {
            UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "GetSimCount not support for android apis' below Lollipop MR1");
        }

        return null;
    }

    /**
     * Looks up a public method that takes one int argument by name on the runtime TelephonyManager
     * class, calls it with id, and returns its result as a string. A null result is returned as
     * null. Any failure, such as a missing method or an exception thrown by the invocation, is
     * rethrown as a ReflectionException carrying the method name, which lets callers fall back to
     * another name.
     */
    static private String invokeTelephonyStringMethod(Context context, String methodName, int id) throws ReflectionException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            throw new ReflectionException(methodName);
        }

        try {
            Method m = telephonyManager.getClass().getMethod(methodName, int.class);
            Object result = m.invoke(telephonyManager, id);
            return result != null ? result.toString() : null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReflectionException(methodName);
        }
    }

    /**
     * Like the string variant, but the result is parsed as an int and compared with
     * SIM_STATE_READY. For example, a result of 5 gives true and 1 gives false. A result that is
     * not numeric fails to parse and becomes a ReflectionException.
     */
    static private boolean invokeTelephonyBooleanMethod(Context context, String methodName, int id) throws ReflectionException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            throw new ReflectionException(methodName);
        }

        try {
            Method m = telephonyManager.getClass().getMethod(methodName, int.class);
            Object result = m.invoke(telephonyManager, id);
            return result != null && Integer.parseInt(result.toString()) == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReflectionException(methodName);
        }
    }

    static boolean hasReadPhonePermission (Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The context must be an Activity, or the cast throws a ClassCastException. The user's answer
     * arrives later in that Activity's onRequestPermissionsResult with request code 1003, which is
     * the same number DradanixUtils uses for its permission error.
     */
    static void requestReadPhonePermission (Context context) {
        int requestCode = 1003;
        ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    static SimInfoHelper getInstance(Context context) {
        if (instance == null || subscriptionsChanged) {
            return loadSimInfo(context);
        }
        return instance;
    }

    /**
     * Counts active subscriptions rather than physical slots, so a two-slot phone with one SIM
     * returns 1. The result is 0 below API 22 or without READ_PHONE_STATE.
     */
    static int getSimCount(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (subscriptionManager == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    subscriptionManager = context.getSystemService(SubscriptionManager.class);
                } else {
                    subscriptionManager = SubscriptionManager.from(context);
                }

                if (subscriptionManager == null) {
                    UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Subscription Info is null");
                }
            }
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return subscriptionManager.getActiveSubscriptionInfoCount();
            } else {
                UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "READ_PHONE_STATE Permission not granted");
                return 0;
            }
        } else {
            UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "GetSimCount not support for android apis' below Lollipop MR1");
        }

        return 0;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"MissingPermission", "NewApi", "HardwareIds"})
    private static SimInfoHelper loadSimInfo(Context context) {

        // Repeats the getInstance test; when neither condition holds, the cached record is
        // returned unchanged.
        if (instance == null || subscriptionsChanged) {

            if (instance == null) {
                instance = new SimInfoHelper();
            }

            // The flag is cleared before reading, so a change event that fires during this reload
            // sets it again and forces one more reload on the next call.
            subscriptionsChanged = false;

            SubscriptionInfo info;

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                // With more than one active subscription, slots 0 and 1 are each read on their
                // own.
                if (getSimCount(context) > 1) {
                    //device has 2 or more subscriptions
                    if (getSubscriptionInfo(context, 0) != null) {
                        // The lookup is repeated here, and its result is checked again before use,
                        // because the subscription can disappear between the two calls.
                        info = getSubscriptionInfo(context, 0);
                        if (info != null) {
                            instance.numberSim0 = info.getNumber();

                            instance.mccSim0 = info.getMcc();
                            instance.mncSim0 = info.getMnc();
                            instance.iccIdSim0 = info.getIccId();
                            instance.subIdSim0 = info.getSubscriptionId();
                            instance.readySim0 = true;
                        }

                    } else {
                        instance.readySim0 = false;
                    }
                    if (getSubscriptionInfo(context, 1) != null) {
                        info = getSubscriptionInfo(context, 1);
                        if (info != null) {
                            instance.numberSim1 = info.getNumber();

                            instance.mccSim1 = info.getMcc();
                            instance.mncSim1 = info.getMnc();
                            instance.iccIdSim1 = info.getIccId();
                            instance.subIdSim1 = info.getSubscriptionId();
                            instance.readySim1 = true;
                        }
                    } else {
                        instance.readySim1 = false;
                    }
                } else {
                    //device only has 1 subscription
                    if (getSubscriptionInfo(context, 0) != null) {
                        //we have slot 0
                        info = getSubscriptionInfo(context, 0);
                        if (info != null) {
                            instance.numberSim0 = info.getNumber();

                            instance.mccSim0 = info.getMcc();
                            instance.mncSim0 = info.getMnc();
                            instance.iccIdSim0 = info.getIccId();
                            instance.subIdSim0 = info.getSubscriptionId();
                            instance.readySim0 = true;
                            instance.readySim1 = false;
                        }
                    } else {
                        //we have slot 1
                        if (getSubscriptionInfo(context, 1) != null) {
                            // With one subscription or none, slot 0 is tried first and slot 1 only
                            // if slot 0 is empty. Whichever slot is found, the other is marked not
                            // ready.
                            info = getSubscriptionInfo(context, 1);
                            if (info != null) {
                                instance.numberSim1 = info.getNumber();

                                instance.mccSim1 = info.getMcc();
                                instance.mncSim1 = info.getMnc();
                                instance.iccIdSim1 = info.getIccId();
                                instance.subIdSim1 = info.getSubscriptionId();
                                instance.readySim1 = true;
                                instance.readySim0 = false;
                            }
                        } else {
                            // No active subscription in either slot.
                            instance.readySim0 = false;
                            instance.readySim1 = false;
                        }
                    }
                }


                // Debug logs are sent only while a debugger is attached.
                if (Debug.isDebuggerConnected()) {
                    UnityPlayer.UnitySendMessage(sdkTag, logMethodName, "Phone's subscription info added (new API).");
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // This compares the default data subscription ID with each slot's stored ID.
                    // For example, with a default of 2, subIdSim0 of 1 and subIdSim1 of 2, the
                    // result is dataSlot0=0 and dataSlot1=1. A slot never read keeps subId 0.
                    if (SubscriptionManager.getDefaultDataSubscriptionId() == instance.subIdSim0) {
                        instance.dataSlot0 = 1;
                    } else {
                        instance.dataSlot0 = 0;
                    }

                    if (SubscriptionManager.getDefaultDataSubscriptionId() == instance.subIdSim1) {
                        instance.dataSlot1 = 1;
                    } else {
                        instance.dataSlot1 = 0;
                    }
                } else {
                    // Below API 24 the default data subscription is not queried here. If only one
                    // SIM is ready, that slot is taken as the data slot, and if neither is ready
                    // both values are left as they were.
                    if (instance.readySim0 && instance.readySim1) {
                        instance.dataSlot0 = -1;
                        instance.dataSlot1 = -1;
                    } else {
                        if (!instance.readySim0) {
                            if (instance.readySim1){
                                instance.dataSlot0 = 0;
                                instance.dataSlot1 = 1;
                            }

                        } else {
                            instance.dataSlot0 = 1;
                            instance.dataSlot1 = 0;
                        }
                    }
                }
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (telephonyManager != null) {
                        try {
                            // getImei(int) exists from API 26 on.
                            instance.imeiSim0 = telephonyManager.getImei(0);
                            instance.imeiSim1 = telephonyManager.getImei(1);
                        } catch (SecurityException e) {
                            // From API 29 only privileged apps may read the IMEI.
                            instance.imeiSim0 = null;
                            instance.imeiSim1 = null;
                        }
                    }
                } else {
                    // The per-slot getDeviceId(int) exists only from API 23, so on 5.1 no IMEI is
                    // read in this branch.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (Debug.isDebuggerConnected()) {
                            UnityPlayer.UnitySendMessage(sdkTag, logMethodName, "Unable to get IMEI in Android 5.1");
                        }
                    } else {
                        if (telephonyManager != null) {
                            instance.imeiSim0 = telephonyManager.getDeviceId(0);
                            instance.imeiSim1 = telephonyManager.getDeviceId(1);
                        }
                    }
                }
            } else {
                // no subscription API available: fall back to line 1 and vendor reflection methods

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (Debug.isDebuggerConnected()) {
                        UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Phone Android API is older than Lollipop 5.1.");
                    }
                }

                // Without the permission nothing can be read, so the slots keep their values.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                    if (Debug.isDebuggerConnected()) {
                        UnityPlayer.UnitySendMessage(sdkTag, errorMethodName, "Phone state reading permission not granted.");
                    }
                    return instance;
                }

                // work just on line 1
                if (telephonyManager != null) {
                    // This marks slot 0 as ready only provisionally; the SIM-state checks below
                    // overwrite the flag.
                    instance.numberSim0 = telephonyManager.getLine1Number();
                    instance.readySim0 = true;

                    if (Debug.isDebuggerConnected()) {
                        UnityPlayer.UnitySendMessage(sdkTag, logMethodName, "Phone's subscription info added (just line 1).");
                    }
                }

                if (telephonyManager != null) {

                    // This takes the single-SIM device ID as a baseline. The vendor methods below
                    // replace it when they exist. Each assignment happens as soon as its own call
                    // succeeds, so if slot 1 fails, slot 0 already holds the new value before the
                    // next method name is tried.
                    instance.imeiSim0 = telephonyManager.getDeviceId();

                    instance.imeiSim1 = null;

                    try {
                        instance.imeiSim0 = invokeTelephonyStringMethod(context, "getDeviceIdGemini", 0);
                        instance.imeiSim1 = invokeTelephonyStringMethod(context, "getDeviceIdGemini", 1);

                    } catch (ReflectionException te) {
                        te.printStackTrace();

                        try {
                            instance.imeiSim0 = invokeTelephonyStringMethod(context, "getDeviceIdDs", 0);
                            instance.imeiSim1 = invokeTelephonyStringMethod(context, "getDeviceIdDs", 1);

                        } catch (ReflectionException te1) {
                            te1.printStackTrace();
                        }
                    }

                    // This takes the single-SIM state as a baseline, then tries the per-slot
                    // methods getSimStateGemini and getSimState(int) in that order. As with the
                    // IMEI, a partial success keeps slot 0's new value.
                    instance.readySim0 = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
                    instance.readySim1 = false;

                    try {
                        instance.readySim0 = invokeTelephonyBooleanMethod(context, "getSimStateGemini", 0);
                        instance.readySim1 = invokeTelephonyBooleanMethod(context, "getSimStateGemini", 1);

                    } catch (ReflectionException te1) {
                        te1.printStackTrace();

                        try {
                            instance.readySim0 = invokeTelephonyBooleanMethod(context, "getSimState", 0);
                            instance.readySim1 = invokeTelephonyBooleanMethod(context, "getSimState", 1);

                        } catch (ReflectionException te2) {
                            te2.printStackTrace();
                        }
                    }
                }
            }
        }

        return instance;
    }

    /***
     * Returns the Mobile Country Code (MCC) for sim0
     */
    int getMccSim0() {
        return mccSim0;
    }

    /***
     * Returns the Mobile Country Code (MCC) for sim1
     */
    int getMccSim1() {
        return mccSim1;
    }

    /**
     * Returns the MNC for sim0
     */
    int getMncSim0() {
        return mncSim0;
    }

    /**
     * Returns the MNC for sim1
     */
    int getMncSim1() {
        return mncSim1;
    }

    /**
     * Returns the phone number for sim0
     */
    String getNumberSim0() {
        return numberSim0;
    }

    /**
     * Returns the phone number for sim1
     */
    String getNumberSim1() {
        return numberSim1;
    }

    /**
     * Returns the IMEI for sim0
     */
    String getImeiSim0() {
        return imeiSim0;
    }

    /**
     * Returns the IMEI for sim1
     */
    String getImeiSim1() {
        return imeiSim1;
    }

    /**
     * Returns the ICC ID for sim0
     */
    String getIccIdSim0() {
        return iccIdSim0;
    }

    /**
     * Returns the ICC ID for sim1
     */
    String getIccIdSim1() {
        return iccIdSim1;
    }

    /**
     * Returns the Subscription ID for sim0
     */
    int getSubIdSim0() {
        return subIdSim0;
    }

    /**
     * Returns the Subscription ID for sim1
     */
    int getSubIdSim1() {
        return subIdSim1;
    }

    /**
     * Returns true if sim0 is ready
     */
    boolean isReadySim0() {
        return readySim0;
    }

    /**
     * Returns true if sim1 is ready
     */
    boolean isReadySim1() {
        return readySim1;
    }

    /**
     * A checked exception whose message is the name of the TelephonyManager method that could not
     * be called. It exists so the fallback chain in loadSimInfo can catch it and try the next
     * method name.
     */
    private static class ReflectionException extends Exception {
        ReflectionException(String message) {
            super(message);
        }
    }
}
