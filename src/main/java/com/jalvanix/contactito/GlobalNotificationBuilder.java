/*
 * Process-wide holder for one NotificationCompat.Builder: the setter replaces the shared instance
 * and the getter returns whatever was last stored, or null before any set. The private constructor
 * blocks instantiation.
 */
package com.jalvanix.contactito;

import android.support.v4.app.NotificationCompat;

final class GlobalNotificationBuilder {

    private static NotificationCompat.Builder sGlobalNotificationCompatBuilder;

    private GlobalNotificationBuilder() {
    }

    public static void setNotificationCompatBuilderInstance(NotificationCompat.Builder builderInstance) {
        sGlobalNotificationCompatBuilder = builderInstance;
    }

    public static NotificationCompat.Builder getNotificationCompatBuilderInstance() {
        return sGlobalNotificationCompatBuilder;
    }
}
