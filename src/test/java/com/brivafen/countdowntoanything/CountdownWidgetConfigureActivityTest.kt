/*
 * Drives CountdownWidgetConfigureActivity under Robolectric, as a launcher does after a widget is
 * placed. Each test starts with two countdowns and premium stored and a placed widget id, and
 * opens the screen for that id. It then works the list, checkboxes, search and save button, and
 * checks what loadWidgetConfig returns and what the widget shows. A save is expected to store the
 * choice, redraw the widget, and finish with RESULT_OK and the same widget id, which is what a
 * launcher needs to keep the widget.
 */
package com.brivafen.countdowntoanything

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SearchView
import com.brivafen.countdowntoanything.AppHost.countdown
import com.brivafen.countdowntoanything.AppHost.placeWidget
import com.brivafen.countdowntoanything.AppHost.storeCountdowns
import com.brivafen.countdowntoanything.AppHost.storePremium
import com.brivafen.countdowntoanything.AppHost.widgetTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CountdownWidgetConfigureActivityTest {
  private var widgetId = 0

  @Before
  fun placeAWidgetWithTwoCountdowns() {
    // 80 hours ahead, so both countdowns are still in the future when the widget draws them.
    val later = System.currentTimeMillis() + 80 * 3600 * 1000L
    storeCountdowns(countdown("a", "Holiday", later), countdown("b", "Birthday", later))
    storePremium()
    widgetId = placeWidget()
  }

  /**
   * setup takes the activity through create, start and resume, so its views exist and are filled
   * before the test reads them.
   */
  private fun open(intent: Intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)) =
    Robolectric.buildActivity(CountdownWidgetConfigureActivity::class.java, intent).setup().get()

  /**
   * Reads each adapter item's toString, which the tests expect to be the countdown titles in
   * stored order.
   */
  private fun titles(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

  @Test
  fun savesThePickedCountdownAndDrawsTheWidget() {
    val activity = open()
    val list = activity.findViewById<ListView>(R.id.widget_countdown_list)
    assertEquals(listOf("Holiday", "Birthday"), titles(list))

    // Picks Birthday, the second row, which the save is expected to store as id b.
    list.setItemChecked(1, true)
    // Unchecking the transparent box is expected to give the semi-transparent background in the
    // saved config.
    activity.findViewById<CheckBox>(R.id.widget_transparent_checkbox).isChecked = false
    activity.findViewById<CheckBox>(R.id.widget_option_show_icon).isChecked = false
    activity.findViewById<Button>(R.id.widget_configure_save_button).performClick()

    assertEquals(CtaWidgetConfig("b", "semi-transparent", false, true), loadWidgetConfig(activity, widgetId))
    // The first shown text is the picked countdown's title, so the save has redrawn the widget
    // with the new config.
    assertEquals("Birthday", widgetTexts(widgetId)[0])
    // Finishing with RESULT_OK and the widget id is what lets the launcher keep the new widget.
    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

    // Opened again, the screen shows what was saved.
    val again = open()
    assertEquals(1, again.findViewById<ListView>(R.id.widget_countdown_list).checkedItemPosition)
    assertFalse(again.findViewById<CheckBox>(R.id.widget_transparent_checkbox).isChecked)
    assertFalse(again.findViewById<CheckBox>(R.id.widget_option_show_icon).isChecked)
    assertTrue(again.findViewById<CheckBox>(R.id.widget_option_show_title).isChecked)
  }

  @Test
  fun searchNarrowsTheListAndKeepsThePick() {
    val activity = open()
    val list = activity.findViewById<ListView>(R.id.widget_countdown_list)
    list.setItemChecked(1, true)
    // The query is lower case while the title is not, so the filter is expected to ignore case.
    activity.findViewById<SearchView>(R.id.widget_configure_search_input).setQuery("birth", false)
    // The filter runs on a worker thread and publishes through the main looper.
    AppHost.waitUntil { list.adapter.count == 1 }
    assertEquals(listOf("Birthday"), titles(list))
    activity.findViewById<Button>(R.id.widget_configure_save_button).performClick()
    // The pick made before filtering survives it. Save still stores b, though Birthday now sits at
    // row 0 of the narrowed list.
    assertEquals("b", loadWidgetConfig(activity, widgetId).id)
  }

  @Test
  fun saveWithNothingPickedAsksForACountdown() {
    val activity = open()
    // With no row checked, save shows a toast and leaves the screen open so the user can still
    // pick.
    activity.findViewById<Button>(R.id.widget_configure_save_button).performClick()
    assertEquals("Please select a countdown", ShadowToast.getTextOfLatestToast())
    assertFalse(activity.isFinishing)
  }

  @Test
  fun finishesWithoutAWidgetId() {
    // Without EXTRA_APPWIDGET_ID there is no widget to configure, so the screen is expected to
    // finish at once with RESULT_CANCELED.
    val activity = open(Intent())
    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
  }
}
