/*
 * Room data access for notifications and their alarm markers. Notifications are upserted and later
 * scheduled; once scheduled, an alarm row is inserted so that getNotificationsToSchedule stops
 * returning that notification. All time filters use strftime('%s','now'), so stored timestamps
 * must be in seconds.
 */
package com.brivafen.countdowntoanything.notifications.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomWarnings
import androidx.room.Upsert

@Dao
interface SchedulableNotificationDao {

  @Upsert
  fun upsert(notification: SchedulableNotification)

  @Upsert
  fun upsertAll(notification: List<SchedulableNotification>)

  /**
   * A plain insert aborts on conflict, so marking the same id twice throws, and an id with no
   * notification row breaks the foreign key.
   */
  @Insert
  fun markAsScheduled(alarm: SchedulableNotificationAlarm)

  @Query("DELETE FROM notifications WHERE id = :id")
  fun deleteNotificationById(id: String)

  @Query("DELETE FROM alarms WHERE id = :id")
  fun deleteAlarmById(id: String)

  /**
   * The notification row is deleted first, and its alarm row goes by cascade or by the second
   * call.
   */
  fun deleteById(id: String) {
    deleteNotificationById(id)
    deleteAlarmById(id)
  }

  @Query("DELETE FROM alarms")
  fun deleteAllAlarms()

  @Query("DELETE FROM notifications")
  fun deleteAllNotifications()

  fun deleteAll() {
    deleteAllNotifications()
    deleteAllAlarms()
  }

  @Query("DELETE FROM notifications WHERE timestamp < strftime('%s','now')")
  fun deleteAllExpired()

  /**
   * An empty list expands to NOT IN (), which SQLite treats as true, so every stored id is
   * returned.
   */
  @Query("SELECT id FROM notifications WHERE id NOT IN (:ids)")
  fun getNotificationIdsNotMatchingIds(ids: List<String>): List<String>

  @Query(
    """
        SELECT notifications.*
        FROM notifications
        LEFT JOIN alarms USING(id)
        WHERE notifications.timestamp >= strftime('%s','now') AND alarms.timestamp IS NULL
    """
  )
  /**
   * This selects future notifications with no alarm row, since the LEFT JOIN leaves
   * alarms.timestamp null for those.
   */
  fun getNotificationsToSchedule(): List<SchedulableNotification>

  @Query(
    """
        SELECT *
        FROM notifications
        WHERE timestamp >= strftime('%s','now')
    """
  )
  fun getAllScheduled(): List<SchedulableNotification>

  @Query(
    """
      SELECT notifications.*, NOT (alarms.id IS NULL) as hasAlarm
      FROM notifications
      LEFT JOIN alarms ON notifications.id = alarms.id
      WHERE notifications.id = :id
    """
  )
  /**
   * The hasAlarm column has no field in the entity, so Room ignores it and the warning is
   * suppressed.
   */
  @SuppressWarnings(RoomWarnings.CURSOR_MISMATCH)
  suspend fun getById(id: String): SchedulableNotification?

  @Query(
    """
      SELECT alarms.id IS NOT NULL
      FROM notifications
      LEFT JOIN alarms ON notifications.id = alarms.id
      WHERE notifications.id = :id
    """
  )
  /**
   * This yields 1 or 0 for an existing notification, and no row at all when the id is absent.
   */
  fun hasAlarmScheduled(id: String): Int
}
