/*
 * Stores countdown notifications in a Room database, turns them into AlarmManager alarms and shows
 * them when an alarm fires. saveNotificationScheduleList writes the list sent from JavaScript and
 * removes entries that are no longer in it. processNotificationSchedule cancels every recorded
 * alarm, drops expired rows and sets alarms again. Each alarm is a broadcast to
 * NotificationAlarmReceiver that carries the notification id and is recorded in the database as
 * scheduled, so that later passes can find it and cancel it. displayScheduledNotification reads
 * the row for that id, posts the notification and deletes the row.
 */
package com.brivafen.countdowntoanything.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.ReadableMap
import com.brivafen.countdowntoanything.MainActivity
import com.brivafen.countdowntoanything.R
import com.brivafen.countdowntoanything.notifications.database.SchedulableNotification
import com.brivafen.countdowntoanything.notifications.database.SchedulableNotificationAlarm
import com.brivafen.countdowntoanything.notifications.database.SchedulableNotificationDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NotificationUtils {
    private val TAG = "CTANU";
    /**
     * Must match the channel created in createDefaultChannel, because displayScheduledNotification
     * posts to this id.
     */
    private val DEFAULT_CHANNEL_ID = "default";

    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    fun createDefaultChannel(context: Context) {
        // When notifications are off, no channel is made, so a later call after the user enables
        // them is needed to create it.
        if (!areNotificationsEnabled(context)) return;
        val name = "Countdown Finished";
        val importance = NotificationManager.IMPORTANCE_HIGH;
        val channel = NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
        val notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Intent equality ignores extras, so the request code id.hashCode() is what separates alarms,
     * and cancelAlarm can rebuild an identical PendingIntent from the same id to cancel it.
     */
    private fun createPendingIntentForAlarm(context: Context, id: String): PendingIntent {
        val intentForAlarm = Intent(context, NotificationAlarmReceiver::class.java);
        intentForAlarm.putExtra("notification_id", id);
        return PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intentForAlarm,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        );
    }

    fun scheduleNotification(
        context: Context,
        notification: SchedulableNotification
    ) {
        if (!areNotificationsEnabled(context)) return;

        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
        val pendingIntent = createPendingIntentForAlarm(context, notification.id);

        // On Android 12 and later, without permission for exact alarms, this falls back to an
        // inexact alarm that the system may delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                notification.timestamp * 1000,
                pendingIntent
            );
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, notification.timestamp * 1000, pendingIntent
            );
        }
        // Records the id and timestamp of the alarm so that getAllScheduled, and through it
        // cancelAllAlarms, can find this alarm later.
        SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao()
            .markAsScheduled(
                SchedulableNotificationAlarm(notification.id, notification.timestamp)
            );
    }

    suspend fun displayScheduledNotification(
        context: Context, alarmExtras: Bundle?
    ) {
        // The extras come from the alarm broadcast, and the id is read under the same
        // "notification_id" key that createPendingIntentForAlarm writes.
        if (alarmExtras == null) return;
        val schedulableNotificationDao =
            SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao();
        val notificationId = alarmExtras.getString("notification_id") ?: return;

        // With notifications disabled, the entry is dropped without being shown, so it will not be
        // rescheduled.
        if (!areNotificationsEnabled(context)) {
            schedulableNotificationDao.deleteById(notificationId);
            return;
        }
        Log.d(TAG, "displayScheduledNotification");
        val notificationData =
            withContext(Dispatchers.IO) { schedulableNotificationDao.getById(notificationId) };
        if (notificationData != null) {
            val appIntent = Intent(context, MainActivity::class.java);
            // Brings an existing MainActivity to the front instead of stacking a new instance.
            appIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP;
            val pendingIntentForNotification = PendingIntent.getActivity(
                context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE
            )
            val builder = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setContentTitle(notificationData.title).setContentText(notificationData.content)
                .setColor(Color.parseColor(notificationData.color))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntentForNotification).setAutoCancel(true);

            // The drawable name is built from the icon name with its hyphens removed; for example,
            // "party-popper" becomes src_assets_icons_countdown_partypopper.
            val iconResourceName = "src_assets_icons_countdown_${
                notificationData.largeIcon.replace("-", "")
            }";
            val resourceId = context.resources.getIdentifier(
                iconResourceName, "drawable", context.packageName
            )
            // getIdentifier returns 0 when no drawable has that name, and the notification then
            // has no large icon.
            if (resourceId != 0) {
                val largeIcon = BitmapFactory.decodeResource(context.resources, resourceId);
                builder.setLargeIcon(largeIcon);
            }
            val notification = builder.build();

            // The id's hash is the notification id, so a second notification for the same
            // countdown replaces the first.
            NotificationManagerCompat.from(context).notify(notificationId.hashCode(), notification);
        }
        // Runs whether or not a row was found, so each alarm shows at most one notification.
        schedulableNotificationDao.deleteById(notificationId);
    }

    fun saveNotificationScheduleList(context: Context, params: ReadableMap) {
        // Every field is required, so a missing array or field throws, and nothing is saved.
        val notifications = params.getArray("notifications")!!;
        val schedulableNotificationDao =
            SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao();
        val schedulableNotifications = mutableListOf<SchedulableNotification>();

        for (i in 0 until notifications.size()) {
            val notification = notifications.getMap(i)!!;
            val schedulableNotification = SchedulableNotification(
                id = notification.getString("id")!!,
                title = notification.getString("title")!!,
                content = notification.getString("content")!!,
                timestamp = notification.getDouble("timestamp").toLong(),
                color = notification.getString("color")!!,
                largeIcon = notification.getString("largeIcon")!!
            );
            schedulableNotifications.add(schedulableNotification);
        }
        // The list replaces the stored set: rows are upserted, and then each stored id not in the
        // list is deleted together with its alarm. Saving sets no alarms;
        // processNotificationSchedule does that.
        schedulableNotificationDao.upsertAll(schedulableNotifications);
        val newIds = schedulableNotifications.map { it.id };
        val notificationsToDelete =
            schedulableNotificationDao.getNotificationIdsNotMatchingIds(newIds);
        deleteNotifications(context, notificationsToDelete);
    }

    fun processNotificationSchedule(context: Context) {
        Log.d(TAG, "processNotificationSchedule");

        if (!areNotificationsEnabled(context)) return;
        // Clearing all recorded alarms first means that rows whose time or content changed get
        // fresh alarms rather than stale ones.
        cancelAllAlarms(context);
        val schedulableNotificationDao =
            SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao()

        schedulableNotificationDao.deleteAllExpired();

        val notifications = schedulableNotificationDao.getNotificationsToSchedule()

        for (notification in notifications) {
            scheduleNotification(context, notification);
        }
    }

    /**
     * Removes only the alarm and its record, while the notification row stays and a later
     * processNotificationSchedule can schedule it again.
     */
    fun cancelAlarm(context: Context, id: String) {
        val pendingIntentForAlarm = createPendingIntentForAlarm(context, id);
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
        alarmManager.cancel(pendingIntentForAlarm);
        SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao()
            .deleteAlarmById(id);
    }

    fun cancelAllAlarms(context: Context) {
        val schedulableNotificationDao =
            SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao();
        val notifications = schedulableNotificationDao.getAllScheduled();
        for (notification in notifications) {
            cancelAlarm(context, notification.id);
        }
    }

    fun deleteNotification(context: Context, id: String) {
        cancelAlarm(context, id);
        SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao()
            .deleteById(id);
    }

    /**
     * Each id is removed independently; an empty list does nothing.
     */
    fun deleteNotifications(context: Context, ids: List<String>) {
        for (id in ids) {
            deleteNotification(context, id);
        }
    }

    /**
     * Cancels every recorded alarm with its row, and then deleteAll clears what remains on the DAO
     * side.
     */
    fun deleteAllNotifications(context: Context) {
        val schedulableNotificationDao =
            SchedulableNotificationDatabase.getInstance(context).schedulableNotificationDao();
        val notifications = schedulableNotificationDao.getAllScheduled();
        for (notification in notifications) {
            deleteNotification(context, notification.id);
        }
        schedulableNotificationDao.deleteAll();
    }
}
