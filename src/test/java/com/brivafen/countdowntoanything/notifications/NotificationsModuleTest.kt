/*
 * Tests NotificationsModule's schedule through the calls the JavaScript makes.
 * saveNotificationScheduleList stores entries in SchedulableNotificationDatabase, and
 * processNotificationSchedule arms an alarm for each future entry. The alarm's receiver then shows
 * the notification and removes its row. The periodic work is cancelled before each test, and the
 * Room singleton is closed and cleared after it, so every test starts with an empty database and
 * only its own calls arm alarms. Room is touched only on the module thread. Entry timestamps are
 * in seconds, while alarm times are in milliseconds.
 */
package com.brivafen.countdowntoanything.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.brivafen.countdowntoanything.AppHost
import com.brivafen.countdowntoanything.AppHost.app
import com.brivafen.countdowntoanything.notifications.database.SchedulableNotificationDatabase
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsModuleTest {
  /**
   * A new module for each test, since JUnit creates a new test instance per test.
   */
  private val module = AppHost.module<NotificationsModule>("NotificationsModule")
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  /**
   * Seconds since the epoch, the unit of the entries' timestamp; the alarms are expected at these
   * values times 1000.
   */
  private val inAnHour = System.currentTimeMillis() / 1000 + 3600
  private val inTwoHours = inAnHour + 3600

  @Before
  fun stopThePeriodicWork() {
    // Its first run at start would process the schedule beside the test.
    WorkManager.getInstance(app).cancelAllWorkByTag(NotificationPeriodicWorker::class.java.name).result.get()
  }

  @After
  fun closeTheDatabase() {
    // Its singleton would outlive this test's application.
    SchedulableNotificationDatabase.getInstance(app).close()
    // Clears the static instance field by reflection, so the next test's getInstance builds a new
    // database for its own application.
    SchedulableNotificationDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  }

  /**
   * Builds one schedule entry as a JavaScript map. without names a key to leave out, and the
   * timestamp goes in as a double, as numbers arrive from JavaScript.
   */
  private fun entry(id: String, timestamp: Long, without: String = "") = JavaOnlyMap.of(
    *mapOf(
      "id" to id, "title" to "Title $id", "content" to "Text $id", "timestamp" to timestamp.toDouble(),
      "color" to "#FF0000", "largeIcon" to "air-plane"
    ).filterKeys { it != without }.flatMap { listOf(it.key, it.value) }.toTypedArray()
  )

  private fun save(vararg entries: JavaOnlyMap) =
    AppHost.call { module.saveNotificationScheduleList(JavaOnlyMap.of("notifications", JavaOnlyArray.from(entries.toList())), it) }

  private fun process() = AppHost.call { module.processNotificationSchedule(it) }

  private fun alarmTimes() = alarms.scheduledAlarms.map { it.triggerAtMs }.sorted()

  /**
   * An empty exclusion list matches every row, so this reads all stored ids; it runs on the module
   * thread because Room refuses the main thread.
   */
  private fun storedIds() = AppHost.onModuleThread {
    SchedulableNotificationDatabase.getInstance(app).schedulableNotificationDao().getNotificationIdsNotMatchingIds(listOf())
  }

  @Test
  fun armsEachFutureNotificationOnceAtItsTime() {
    save(entry("a", inAnHour), entry("b", inTwoHours))
    process()
    // Each alarm is at its entry's seconds times 1000, so an entry 3600 seconds ahead arms one
    // hour from now in milliseconds.
    assertEquals(listOf(inAnHour * 1000, inTwoHours * 1000), alarmTimes())
    process()
    // Processing again leaves the same two alarms, one per notification, with no duplicates.
    assertEquals(listOf(inAnHour * 1000, inTwoHours * 1000), alarmTimes())
  }

  @Test
  fun aListWithoutANotificationCancelsAndDropsIt() {
    save(entry("a", inAnHour), entry("b", inTwoHours))
    process()
    // Saving a list without a cancels a's alarm and drops its row, with no further process call.
    save(entry("b", inTwoHours))
    assertEquals(listOf(inTwoHours * 1000), alarmTimes())
    assertEquals(listOf("b"), storedIds())
  }

  @Test
  fun anExpiredNotificationIsDroppedAndNeverArmed() {
    // old is inAnHour minus 7200 seconds, one hour in the past. Processing drops its row and arms
    // only a.
    save(entry("old", inAnHour - 7200), entry("a", inAnHour))
    process()
    assertEquals(listOf(inAnHour * 1000), alarmTimes())
    assertEquals(listOf("a"), storedIds())
  }

  @Test
  fun anEntryWithAMissingKeySavesNothing() {
    // runCatching lets the save reject. Because b lacks a title, neither entry is stored, not even
    // a.
    runCatching { save(entry("a", inAnHour), entry("b", inTwoHours, without = "title")) }
    assertEquals(listOf<String>(), storedIds())
  }

  @Test
  fun theAlarmShowsTheNotificationAndRemovesItsRow() {
    save(entry("a", inAnHour))
    process()
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    // The receiver shows the notification on an IO coroutine, so the main looper is idled until
    // both the notification and the emptied table are seen.
    AppHost.waitUntil { notifications.allNotifications.isNotEmpty() && storedIds().isEmpty() }
    val shown = notifications.allNotifications.single()
    assertEquals("Title a", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Text a", shown.extras.getString(Notification.EXTRA_TEXT))
    // The entry's #FF0000 is expected as the notification color, and the notification is posted on
    // the default channel.
    assertEquals(Color.RED, shown.color)
    assertEquals("default", shown.channelId)
  }

  @Test
  fun withNotificationsDisabledNothingIsArmedOrShown() {
    // With notifications off, processing arms nothing, and a direct broadcast to the receiver
    // removes the row but shows nothing.
    notifications.setNotificationsEnabled(false)
    save(entry("a", inAnHour))
    process()
    assertEquals(listOf<Long>(), alarmTimes())
    // Sent by hand with only the id extra, since no alarm was armed that could fire.
    app.sendBroadcast(Intent(app, NotificationAlarmReceiver::class.java).putExtra("notification_id", "a"))
    AppHost.waitUntil { storedIds().isEmpty() }
    assertEquals(listOf<Notification>(), notifications.allNotifications)
  }

  @Test
  fun deleteAllNotificationsCancelsEveryAlarm() {
    save(entry("a", inAnHour), entry("b", inTwoHours))
    process()
    // Deleting everything both cancels the armed alarms and empties the table.
    AppHost.call { module.deleteAllNotifications(it) }
    assertEquals(listOf<Long>(), alarmTimes())
    assertEquals(listOf<String>(), storedIds())
  }

  @Test
  fun deleteNotificationCancelsItsAlarm() {
    save(entry("a", inAnHour), entry("b", inTwoHours))
    process()
    // Deleting a by id cancels only its alarm and row, so b stays armed and stored.
    AppHost.call { module.deleteNotification("a", it) }
    assertEquals(listOf(inTwoHours * 1000), alarmTimes())
    assertEquals(listOf("b"), storedIds())
  }

  @Test
  fun createDefaultChannelCreatesTheChannel() {
    // createDefaultChannel is expected to make the default channel, the one shown notifications
    // use, with high importance.
    AppHost.call { module.createDefaultChannel(it) }
    val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("default")
    assertNotNull(channel)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
  }

  @Test
  fun thePeriodicWorkerArmsWhatIsDue() {
    save(entry("a", inAnHour))
    // TestWorkerBuilder runs the worker directly, outside WorkManager's schedule. doWork runs on
    // the module thread because it reaches Room.
    val worker = TestWorkerBuilder.from(app as Context, NotificationPeriodicWorker::class.java, Executors.newSingleThreadExecutor()).build()
    assertEquals(ListenableWorker.Result.success(), AppHost.onModuleThread { worker.doWork() })
    assertEquals(listOf(inAnHour * 1000), alarmTimes())
    // The worker only arms the alarm, so nothing is shown until the alarm fires.
    assertTrue(notifications.allNotifications.isEmpty())
  }
}
