package com.brivafen.countdowntoanything

import android.appwidget.AppWidgetManager
import androidx.work.WorkManager
import com.brivafen.countdowntoanything.notifications.NotificationPeriodicWorker
import com.facebook.react.bridge.JavaOnlyMap
import com.garlanex.SharedStorageModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, which creates MainApplication from the manifest, and does only
 * the host's part: it loads the modules of the app's packages, stores a countdown as the
 * JavaScript would, and places a widget as a launcher does.
 *
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val modules = AppHost.modules()
    println("Modules: ${modules.keys.joinToString()}")
    WorkManager.getInstance(AppHost.app)
      .getWorkInfosByTag(NotificationPeriodicWorker::class.java.name).get()
      .forEach { println("Periodic notification work: ${it.state}") }

    val target = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L
    val storage = modules["SharedStorage"] as SharedStorageModule
    AppHost.call {
      storage.setItem(
        "data",
        """{"countdowns":[{"id":"1","title":"Holiday","target":[$target],"icon":"airplane","color":"#3366CC"}]}""",
        JavaOnlyMap(), it
      )
    }
    println("Stored one countdown through SharedStorage")

    val widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app))
    val widgetId = widgets.createWidget(CountdownWidget::class.java, R.layout.countdown_widget)
    println("Widget $widgetId shows: ${AppHost.shownTexts(widgets.getViewFor(widgetId))}")
  }
}
