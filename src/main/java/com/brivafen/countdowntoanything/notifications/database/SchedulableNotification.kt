/*
 * Room entity for the notifications table, one row per notification keyed by a string id, whose
 * timestamp the DAO compares against Unix seconds.
 */
package com.brivafen.countdowntoanything.notifications.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "notifications",
)
data class SchedulableNotification(
    @PrimaryKey val id: String,
    val title: String,
    val content: String,
    val timestamp: Long,
    val color: String,
    val largeIcon: String,
)
