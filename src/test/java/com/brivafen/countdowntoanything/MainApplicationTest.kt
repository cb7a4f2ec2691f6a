package com.brivafen.countdowntoanything

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brivafen.countdowntoanything.notifications.NotificationPeriodicWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startsFromTheManifestWithItsModulesAndThePeriodicWork() {
    assertEquals(
      setOf("BackupModule", "NotificationsModule", "UtilModule", "WidgetModule", "WidgetUpdate", "SharedStorage"),
      AppHost.modules().keys
    )
    val work = WorkManager.getInstance(AppHost.app)
      .getWorkInfosByTag(NotificationPeriodicWorker::class.java.name).get()
    // WorkManager outlives each test's application; each start cancels the request before.
    assertEquals(1, work.count { it.state == WorkInfo.State.ENQUEUED })
  }
}
