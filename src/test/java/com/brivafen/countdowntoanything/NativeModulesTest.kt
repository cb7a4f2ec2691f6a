/*
 * Calls each of the project's native modules as the JavaScript does, through AppHost on its module
 * thread with a promise, and checks the effect on Android. SharedStorage keeps and removes values,
 * and BackupModule resolves or rejects from the document picker's result. UtilModule reports the
 * 12 or 24 hour setting, and WidgetModule and WidgetUpdate redraw placed widgets. WidgetModule's
 * update also keeps a fifteen-minute repeating alarm to WidgetUpdateReceiver while a widget is
 * placed, and is expected to cancel it when none is. Robolectric's shadows of AlarmManager and of
 * the application record the alarms and broadcasts that the checks read.
 */
package com.brivafen.countdowntoanything

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.brivafen.countdowntoanything.AppHost.app
import com.brivafen.countdowntoanything.AppHost.countdown
import com.brivafen.countdowntoanything.AppHost.placeWidgetFor
import com.brivafen.countdowntoanything.AppHost.storeCountdowns
import com.brivafen.countdowntoanything.AppHost.storePremium
import com.brivafen.countdowntoanything.AppHost.widgetTexts
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.garlanex.SharedStorageModule
import com.pelbetia.WidgetUpdateModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  /**
   * A getter, so each read takes the shadow of the current test's AlarmManager.
   */
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

  /**
   * Places a widget, drawn before premium was stored so it shows the premium notice, then calls a
   * module's update as the JavaScript does and checks that the widget is redrawn with its countdown.
   */
  private fun placeHolidayWidgetAndUpdate(update: (Promise) -> Unit): Int {
    storeCountdowns(countdown("1", "Holiday", System.currentTimeMillis() + 80 * 3600 * 1000L))
    val widgetId = placeWidgetFor("1")
    // Premium is stored only after the first draw, so the Holiday title seen later proves that the
    // update redrew the widget.
    storePremium()
    AppHost.call(update)
    // The update broadcast names the provider class, so it reaches the manifest receiver.
    assertEquals(CountdownWidget::class.java.name, lastRedrawRecipient())
    // Delivers the queued update broadcast, which runs the provider's redraw.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("Holiday", widgetTexts(widgetId)[0])
    return widgetId
  }

  /** Android 8 and later hand a manifest receiver only the broadcasts that name it. */
  private fun lastRedrawRecipient() = shadowOf(app).broadcastIntents
    .last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }.component?.className

  @Test
  fun sharedStorageKeepsWhatTheJavaScriptStores() {
    val storage = AppHost.module<SharedStorageModule>("SharedStorage")
    AppHost.call { storage.setItem("settings", "{}", JavaOnlyMap(), it) }
    // getItem resolves the string exactly as it was set.
    assertEquals("{}", AppHost.call { storage.getItem("settings", JavaOnlyMap(), it) })
    AppHost.call { storage.removeItem("settings", JavaOnlyMap(), it) }
    // After removeItem, getItem is expected to resolve an empty string.
    assertEquals("", AppHost.call { storage.getItem("settings", JavaOnlyMap(), it) })
  }

  @Test
  fun backupLocationComesFromTheCreateDocumentPicker() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // onHostResume makes the activity current, so the picker is started from it and its results
    // reach the module's listener through this context.
    val context = ReactApplicationContext(app).apply { onHostResume(activity) }
    val backup = AppHost.module<BackupModule>("BackupModule", context)

    // Starts one save-location request and answers it with the given result. It returns the
    // resolved URI, or the rejection code.
    fun pick(resultCode: Int, data: Intent?): Any? {
      val promise = AppHost.JsPromise()
      backup.getSaveLocation("backup.txt", promise.promise)
      val picker = shadowOf(activity).nextStartedActivityForResult
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
      assertEquals("backup.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
      // A result for another request goes to another listener.
      context.onActivityResult(activity, picker.requestCode + 1, Activity.RESULT_OK, null)
      // getNow(null) gives null while the promise is still pending, so the stray result left it
      // untouched.
      assertNull(promise.result.getNow(null))
      context.onActivityResult(activity, picker.requestCode, resultCode, data)
      return try { promise.await() } catch (e: AppHost.Rejection) { e.code }
    }

    // An OK result carrying a document URI resolves to that URI's string.
    assertEquals("content://docs/backup.txt", pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/backup.txt"))))
    // An OK result without data is treated like a cancel, so both of these reject with
    // PICKER_CANCELED.
    assertEquals("PICKER_CANCELED", pick(Activity.RESULT_OK, null))
    assertEquals("PICKER_CANCELED", pick(Activity.RESULT_CANCELED, null))
  }

  @Test
  fun utilModuleTellsTheClockPreference() {
    fun prefers24(setting: String): Any? {
      // Writes the system clock setting, then reads the constant from a newly created module, so
      // each call sees the value just written.
      Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, setting)
      return AppHost.module<UtilModule>("UtilModule").constants["prefers24HourClock"]
    }
    assertEquals(true, prefers24("24"))
    assertEquals(false, prefers24("12"))
  }

  @Test
  fun widgetModuleRedrawsPlacedWidgetsAndKeepsTheAlarmWhileAnyArePlaced() {
    val widgetId = placeHolidayWidgetAndUpdate { AppHost.module<WidgetModule>("WidgetModule").update(it) }

    // single() asserts that the update set exactly one alarm, repeating every fifteen minutes and
    // aimed at WidgetUpdateReceiver.
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.intervalMs)
    assertEquals(WidgetUpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

    // The alarm reaches WidgetUpdateReceiver, whose broadcast redraws the widget.
    storeCountdowns(countdown("1", "Trip", System.currentTimeMillis() + 80 * 3600 * 1000L))
    // Firing sends the alarm's broadcast. Idling the main looper lets WidgetUpdateReceiver send
    // the update and the provider redraw.
    alarms.fireAlarm(alarm)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(CountdownWidget::class.java.name, lastRedrawRecipient())
    // The redraw reads the data stored just before the alarm, so the title changes from Holiday to
    // Trip.
    assertEquals("Trip", widgetTexts(widgetId)[0])
  }

  @Test
  fun widgetModuleCancelsTheAlarmWhenNoWidgetIsPlaced() {
    // An alarm set by hand before any widget is placed, which the update is expected to cancel.
    val pending = PendingIntent.getBroadcast(app, 513, Intent(app, WidgetUpdateReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
    app.getSystemService(AlarmManager::class.java)
      .setInexactRepeating(AlarmManager.RTC, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending)
    AppHost.call { AppHost.module<WidgetModule>("WidgetModule").update(it) }
    // No alarm is left, because the widget list is empty when the update runs.
    assertEquals(listOf<Any>(), alarms.scheduledAlarms)
  }

  @Test
  fun widgetUpdateRedrawsPlacedWidgets() {
    // WidgetUpdate's update must pass the same redraw checks as WidgetModule's, without the alarm
    // checks.
    placeHolidayWidgetAndUpdate { AppHost.module<WidgetUpdateModule>("WidgetUpdate").update(it) }
  }
}
