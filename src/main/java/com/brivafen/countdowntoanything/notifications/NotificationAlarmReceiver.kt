package com.brivafen.countdowntoanything.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the alarm set by NotificationUtils.scheduleNotification. Room refuses the main thread,
 * where receivers run, so the broadcast is kept alive while the notification is shown off it.
 */
class NotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NotificationUtils.displayScheduledNotification(context, intent.extras)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
