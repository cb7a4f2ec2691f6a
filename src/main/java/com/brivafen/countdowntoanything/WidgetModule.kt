/*
 * Lets JavaScript refresh the CountdownWidget home-screen widgets and keeps a repeating alarm in
 * step with whether any of them exist. update looks up the provider's widget ids and broadcasts an
 * update when there are some. It then schedules or cancels the alarm and resolves the promise with
 * null. The alarm fires WidgetUpdateReceiver, which sends the same broadcast.
 */
package com.brivafen.countdowntoanything

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WidgetModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val ctx = reactContext
  /**
   * Scheduling and cancelling both use this request code, so the cancel lookup finds the same
   * PendingIntent that was scheduled.
   */
  private val SCHEDULE_INTENT_ID = 513

  override fun getName() = "WidgetModule"

  @ReactMethod
  fun update(promise: Promise) {
    val appWidgetManager = AppWidgetManager.getInstance(ctx)
    val provider = ComponentName(ctx, "com.brivafen.countdowntoanything.CountdownWidget")
    val ids = appWidgetManager.getAppWidgetIds(provider)
    
    // Ask the widgets to redraw right away
    if (ids.isNotEmpty()) {
        val refreshIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        refreshIntent.component = provider
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        ctx.sendBroadcast(refreshIntent)
    }
    
    // Keep the repeating alarm only while widgets exist
    handleUpdateScheduling(ids.isNotEmpty())

    promise.resolve(null)
  }

  private fun handleUpdateScheduling(shouldSchedule: Boolean) {
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    
    if (shouldSchedule) {
        // Repeat the widget update broadcast every 15 minutes
        val intent = Intent(ctx.applicationContext, WidgetUpdateReceiver::class.java)
        val pending = PendingIntent.getBroadcast(ctx.applicationContext, SCHEDULE_INTENT_ID, intent, PendingIntent.FLAG_IMMUTABLE)
        // Scheduling with the same PendingIntent replaces any earlier alarm instead of adding a
        // second one. The first run is now, and RTC does not wake a sleeping device.
        am?.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending)
    } else {
        // Cancel the scheduled update broadcast, if any
        val intent = Intent(ctx.applicationContext, WidgetUpdateReceiver::class.java)
        // With FLAG_NO_CREATE this returns null when nothing was scheduled, and then there is
        // nothing to cancel.
        val pending = PendingIntent.getBroadcast(ctx.applicationContext, SCHEDULE_INTENT_ID, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        if (pending != null) {
          am?.cancel(pending)
        }
    }
  }
}
