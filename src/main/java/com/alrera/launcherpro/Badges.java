package com.alrera.launcherpro;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unread counts from badge broadcasts, keyed by package + "/" + activity class. Written on the UI
 * thread (MainActivity.updateBadges) and read while icons are built on other threads.
 */
public class Badges {
    public Map<String, Integer> badges = new ConcurrentHashMap<>();

    /**
     * The count for the activity, 0 when none was received.
     */
    public int getAppBadgeCount(String packageName, String className) {
        Integer count = badges.get(packageName + "/" + className);
        return count != null ? count : 0;
    }
}
