/*
 * Exposes the notification store and scheduler to React Native JavaScript under the name
 * "NotificationsModule". Each bridge method forwards to the matching NotificationUtils call with
 * the application context and resolves its promise with null once that call returns. None of the
 * methods rejects its promise, so a thrown exception does not reach JavaScript through the
 * promise.
 */
package com.brivafen.countdowntoanything.notifications

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class NotificationsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript looks up the module under this name.
     */
    override fun getName() = "NotificationsModule";

    private val ctx = reactContext;

    @ReactMethod
    fun createDefaultChannel(promise: Promise) {
        NotificationUtils.createDefaultChannel(ctx);
        promise.resolve(null);
    }

    @ReactMethod
    fun saveNotificationScheduleList(params: ReadableMap, promise: Promise) {
        NotificationUtils.saveNotificationScheduleList(ctx, params);
        promise.resolve(null);
    }

    @ReactMethod
    fun processNotificationSchedule(promise: Promise) {
        NotificationUtils.processNotificationSchedule(ctx);
        promise.resolve(null);
    }

    @ReactMethod
    fun deleteNotification(id: String, promise: Promise) {
        NotificationUtils.deleteNotification(ctx, id);
        promise.resolve(null);
    }

    @ReactMethod
    fun deleteAllNotifications(promise: Promise) {
        NotificationUtils.deleteAllNotifications(ctx);
        promise.resolve(null);
    }
}
