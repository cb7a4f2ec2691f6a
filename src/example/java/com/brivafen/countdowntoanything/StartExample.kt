package com.brivafen.countdowntoanything

import androidx.work.WorkManager
import com.brivafen.countdowntoanything.notifications.NotificationPeriodicWorker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, which creates MainApplication from the manifest, and does only
 * the host's part (AppHost): it loads the modules of the app's packages, stores a countdown
 * through SharedStorage as the JavaScript would, and places a widget as a launcher does.
 *
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    println("Modules: ${AppHost.modules().keys.joinToString()}")
    WorkManager.getInstance(AppHost.app)
      .getWorkInfosByTag(NotificationPeriodicWorker::class.java.name).get()
      .forEach { println("Periodic notification work: ${it.state}") }

    val target = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L
    AppHost.storeCountdowns(AppHost.countdown("1", "Holiday", target))
    println("Stored one countdown through SharedStorage")

    val widgetId = AppHost.placeWidget()
    println("Widget $widgetId shows: ${AppHost.widgetTexts(widgetId)}")
  }
}
