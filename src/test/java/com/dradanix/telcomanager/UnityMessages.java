/*
 * Collects, in logged order, every message logged under DradanixUtils.sdkTag, so tests can check
 * that a given "method: message" line was sent.
 */
package com.dradanix.telcomanager;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the library sent the game: the stand-in UnityPlayer logs each message under the game
 * object's name as "method: message".
 */
final class UnityMessages {
    private UnityMessages() {}

    static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DradanixUtils.sdkTag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
