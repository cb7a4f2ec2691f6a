/*
 * Checks what the CountdownWidget provider draws for a placed widget, read as visible texts
 * through AppHost.widgetTexts. Each test stores countdowns, premium or settings through
 * SharedStorage, then saves a CtaWidgetConfig for the widget id and sends the update broadcast.
 * The provider therefore reads that stored state on each redraw. The cases cover the premium
 * notice, the countdown and its date, the error view for a countdown that is gone, and the config
 * that is dropped once the widget is deleted.
 */
package com.brivafen.countdowntoanything

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import com.brivafen.countdowntoanything.AppHost.countdown
import com.brivafen.countdowntoanything.AppHost.placeWidget
import com.brivafen.countdowntoanything.AppHost.placeWidgetFor
import com.brivafen.countdowntoanything.AppHost.redraw
import com.brivafen.countdowntoanything.AppHost.store
import com.brivafen.countdowntoanything.AppHost.storeCountdowns
import com.brivafen.countdowntoanything.AppHost.storePremium
import com.brivafen.countdowntoanything.AppHost.widgetTexts
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountdownWidgetTest {
  private val hour = 3600 * 1000L
  /**
   * The widget's count text joins numbers and units with non-breaking spaces, which the expected
   * strings spell out.
   */
  private val nbsp = "\u00A0"

  @Test
  fun showsThePremiumNoticeWithoutPremium() {
    storeCountdowns(countdown("1", "Holiday", System.currentTimeMillis() + 80 * hour))
    val widgetId = placeWidgetFor("1")
    // Without premium stored, the premium notice is the widget's only visible text, although a
    // valid countdown is configured.
    assertEquals(listOf(AppHost.app.getString(R.string.widget_premium)), widgetTexts(widgetId))
  }

  @Test
  fun showsTheCountdownWithPremium() {
    // Midnight ten days ahead, in local time.
    val target = Calendar.getInstance().apply {
      add(Calendar.DAY_OF_MONTH, 10)
      set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }.timeInMillis
    storeCountdowns(
      countdown("1", "Holiday", System.currentTimeMillis() + 3 * 24 * hour + 5 * hour + hour / 2),
      countdown("2", "Birthday", target, ""","timeUnits":["DAY"]""")
    )
    // Turns on the date line that the Birthday case below expects as its third text.
    store("settings", """{"isTargetShownOnCountdowns":true}""")
    storePremium()
    val widgetId = placeWidget()
    saveWidgetConfig(AppHost.app, widgetId, CtaWidgetConfig("1", "semi-transparent", true, true))
    redraw(widgetId)
    // take(2) keeps only the title and the count, whatever lines follow them.
    assertEquals(listOf("Holiday", "3${nbsp}days, 5${nbsp}hours"), widgetTexts(widgetId).take(2))

    // Saving a new config under the same id and redrawing switches the widget to the other
    // countdown, with its icon option off.
    saveWidgetConfig(AppHost.app, widgetId, CtaWidgetConfig("2", "solid", false, true))
    redraw(widgetId)
    // A midnight target shows its date alone; 9 days and some hours count as 10 with the target day.
    assertEquals(
      listOf("Birthday", "10${nbsp}days", SimpleDateFormat("d MMMM yyyy", Locale.UK).format(target)),
      widgetTexts(widgetId)
    )
  }

  @Test
  fun showsTheErrorViewForACountdownThatIsGone() {
    storePremium()
    // Before the app has saved any countdowns.
    assertEquals(listOf(AppHost.app.getString(R.string.widget_error)), widgetTexts(placeWidgetFor("1")))
    storeCountdowns(countdown("1", "Holiday", System.currentTimeMillis() + 80 * hour))
    // Id 9 is not among the stored countdowns, which also gives the error view.
    val widgetId = placeWidgetFor("9")
    assertEquals(listOf(AppHost.app.getString(R.string.widget_error)), widgetTexts(widgetId))
  }

  @Test
  fun dropsTheConfigOfADeletedWidget() {
    val widgetId = placeWidget()
    saveWidgetConfig(AppHost.app, widgetId, CtaWidgetConfig("1", "semi-transparent", false, false))
    // The deleted broadcast is sent straight to the provider, as the system does when the widget
    // is removed.
    AppHost.app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(AppHost.app, CountdownWidget::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    )
    shadowOf(Looper.getMainLooper()).idle()
    // After the deletion, the loaded config equals the defaults: an empty id, solid, and both
    // flags true, as for a widget that was never configured.
    assertEquals(CtaWidgetConfig("", "solid", true, true), loadWidgetConfig(AppHost.app, widgetId))
  }
}
