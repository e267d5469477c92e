package com.leanplum;

import android.app.Notification;
import android.os.Bundle;

/**
 * Stand-in for Leanplum's push notification customizer hook.
 */
public interface LeanplumPushNotificationCustomizer {
    void customize(Notification.Builder builder, Bundle notificationPayload);
}
