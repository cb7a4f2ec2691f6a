/*
 * Room entity for the alarms table, where a row records that the notification with the same id has
 * been scheduled.
 */
package com.brivafen.countdowntoanything.notifications.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * The child column is the primary key itself, so each notification has at most one alarm row, and
 * that row goes when its notification row is deleted.
 */
@Entity(
  tableName = "alarms",
  foreignKeys = [
    ForeignKey(
      entity = SchedulableNotification::class,
      parentColumns = ["id"],
      childColumns = ["id"],
      onDelete = ForeignKey.CASCADE,
    ),
  ],
)
data class SchedulableNotificationAlarm(
  @PrimaryKey val id: String,
  val timestamp: Long,
)
