/*
 * Checks what MainApplication leaves behind once Robolectric starts it from the manifest. That
 * covers the modules its React Native host's packages create, the single enqueued periodic
 * notification work, and a MainActivity theme that AppCompat accepts.
 */
package com.brivafen.countdowntoanything

import android.content.ComponentName
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brivafen.countdowntoanything.notifications.NotificationPeriodicWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startsFromTheManifestWithItsModulesAndThePeriodicWork() {
    // AppHost.modules leaves out MainReactPackage, so these six are the project's own modules,
    // keyed by their JS names.
    assertEquals(
      setOf("BackupModule", "NotificationsModule", "UtilModule", "WidgetModule", "WidgetUpdate", "SharedStorage"),
      AppHost.modules().keys
    )
    val work = WorkManager.getInstance(AppHost.app)
      .getWorkInfosByTag(NotificationPeriodicWorker::class.java.name).get()
    // WorkManager outlives each test's application; each start cancels the request before.
    assertEquals(1, work.count { it.state == WorkInfo.State.ENQUEUED })
  }

  @Test
  fun givesMainActivityAnAppCompatTheme() {
    // Reads the theme the manifest gives MainActivity, without starting the activity.
    val activity = AppHost.app.packageManager
      .getActivityInfo(ComponentName(AppHost.app, MainActivity::class.java), 0)
    assertEquals(R.style.AppTheme, activity.themeResource)
    // Applies that theme to a new Theme, so the check sees the attributes the activity would get.
    val theme = AppHost.app.resources.newTheme().apply { applyStyle(activity.themeResource, true) }
    // AppCompatActivity refuses to show content under a theme that lacks this attribute.
    assertTrue(theme.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.windowActionBar)).hasValue(0))
  }
}
