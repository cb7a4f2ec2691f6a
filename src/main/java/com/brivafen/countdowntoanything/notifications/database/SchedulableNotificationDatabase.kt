/*
 * This is a process-wide Room database holding the notifications and alarms tables. The single
 * instance is built lazily from the application context and hands out the DAO.
 */
package com.brivafen.countdowntoanything.notifications.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [SchedulableNotification::class, SchedulableNotificationAlarm::class],
    version = 1,
)
abstract class SchedulableNotificationDatabase : RoomDatabase() {

  abstract fun schedulableNotificationDao(): SchedulableNotificationDao

  companion object {

    // For Singleton instantiation
    @Volatile
    private var instance: SchedulableNotificationDatabase? = null

    fun getInstance(context: Context): SchedulableNotificationDatabase {
      // This is double-checked locking, where the volatile read skips the lock once the database
      // is built. The re-check inside the lock stops two threads from each building a database.
      if (instance == null) {
        synchronized(SchedulableNotificationDatabase::class) {
          instance = instance ?: Room.databaseBuilder(
            context.applicationContext,
            SchedulableNotificationDatabase::class.java,
            "notifications_database"
          ).build()
        }
      }

      // The instance is always set by this point, so the check only narrows the nullable type.
      return checkNotNull(instance)
    }
  }
}
