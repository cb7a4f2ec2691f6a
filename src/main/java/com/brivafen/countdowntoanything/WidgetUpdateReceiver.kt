/*
 * Handles the repeating alarm set by WidgetModule by broadcasting an update to every
 * CountdownWidget instance, so each one redraws.
 */
package com.brivafen.countdowntoanything

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class WidgetUpdateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    context ?: return
    // Force an update to the widgets by sending proper intent
    val provider = ComponentName(context, "com.brivafen.countdowntoanything.CountdownWidget")
    val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider)
    val refreshIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
    refreshIntent.component = provider
    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
    // Unlike WidgetModule.update, this broadcast goes out even when the id array is empty.
    context.sendBroadcast(refreshIntent)
  }
}
