/*
 * Root check with no side effects: isRooted returns true on the first sign it finds, tests the
 * build tags before probing each fixed path in order, and returns false only when every check
 * fails.
 */
package com.dradanix.telcomanager;

import android.os.Build;

import java.io.File;

/**
 * Tells a rooted device from a stock one by what rooting leaves behind: a build signed with test
 * keys, or an su binary or superuser app in the device's system folders.
 */
final class RootDetector {

    /**
     * Android folders only, so a build machine's own /bin/su or /usr/bin/su is never taken for one.
     */
    private static final String[] ROOT_FILES = {
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
    };

    private RootDetector() {}

    static boolean isRooted() {
        String tags = Build.TAGS;
        // The null check means missing tags do not throw; in that case only the file probes
        // decide.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_FILES) {
            // File.exists gives false when a path cannot be reached, so an su file in a folder the
            // app cannot search is not found.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
