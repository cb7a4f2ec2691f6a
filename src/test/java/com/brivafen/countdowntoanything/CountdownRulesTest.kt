/*
 * Checks the countdown rules against the wall clock: the text getCountdownText builds for a target
 * and a list of units, the units getUnitsForCountdown takes from a countdown's JSON, and whether
 * canUseWidgets lets widgets draw for a given premium value. Targets are built from
 * System.currentTimeMillis with a spare half hour or hour. A test that starts a moment later
 * therefore still lands on the same counts. The premium check reads what AppHost.store wrote
 * through SharedStorage, so each case stores its value before it asks.
 */
package com.brivafen.countdowntoanything

import com.brivafen.countdowntoanything.AppHost.store
import java.util.Calendar
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountdownRulesTest {
  private val hour = 3600 * 1000L
  private val day = 24 * hour

  /**
   * Swaps the non-breaking spaces in the text for plain ones, so the expected strings here are
   * written with ordinary spaces.
   */
  private fun text(target: Long, vararg units: String) =
    getCountdownText(target, arrayOf(*units), 4).replace('\u00A0', ' ')

  @Test
  fun countdownTextShowsUnitsLargestFirstWithTheTrailingDayRule() {
    val now = System.currentTimeMillis()
    // The target is 3 days and 5.5 hours ahead. With DAY before HOUR, the spare half hour is
    // dropped and no day is added.
    assertEquals("3 days, 5 hours", text(now + 3 * day + 5 * hour + hour / 2, "DAY", "HOUR"))
    // A trailing day count, in the order given, is raised by one, and a whole week of days rolls
    // into the weeks.
    assertEquals("4 days, 5 hours", text(now + 3 * day + 5 * hour + hour / 2, "HOUR", "DAY"))
    // The target is 2 days and 5 hours ahead, with DAY alone. The trailing day rule adds one to
    // the 2, giving 3 days.
    assertEquals("3 days", text(now + 2 * day + 5 * hour, "DAY"))
    // The target is 13 days and an hour ahead, shown as WEEK then DAY. The trailing day makes 13
    // into 14 days, which roll into 2 weeks and leave 0 days.
    assertEquals("2 weeks, 0 days", text(now + 13 * day + hour, "WEEK", "DAY"))
    // Seven days in a row hold five weekdays, whatever the day.
    assertEquals("10 weekdays", text(now + 14 * day - hour, "WEEKDAY"))
    // Counting up measures from the target, and a leading zero is left out.
    assertEquals("2 days, 3 hours", text(now - 2 * day - 3 * hour - hour / 2, "WEEK", "DAY", "HOUR"))
  }

  @Test
  fun countdownTextSaysTodayOrNowJustAfterTheTarget() {
    val midnight = Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // A target at today's midnight has already passed, and it is expected to read as today rather
    // than as a count.
    assertEquals("It's today!", text(midnight, "DAY"))
    var tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000L
    // Moves the target a minute further back when isFullDayCountdown would treat it as a full-day
    // target, so this case checks the now text and not the today text.
    if (isFullDayCountdown(Date(tenMinutesAgo))) tenMinutesAgo -= 60 * 1000L
    assertEquals("It's now!", text(tenMinutesAgo, "DAY"))
    // The target is two hours and ten minutes past, with HOUR alone. It is expected to count up to
    // 2 hours.
    assertEquals("2 hours", text(tenMinutesAgo - 2 * hour, "HOUR"))
  }

  @Test
  fun unitsFallBackToTheDefaultsWhenNoneIsUsable() {
    fun units(json: String) = getUnitsForCountdown(JSONObject(json))
    // MINUTE is left out, while WEEK and DAY are kept in their given order.
    assertArrayEquals(arrayOf("WEEK", "DAY"), units("""{"timeUnits":["WEEK","MINUTE","DAY"]}"""))
    // A null list, a missing key, a list with no usable unit and a value that is not an array all
    // fall back to DEFAULT_UNITS.
    assertArrayEquals(DEFAULT_UNITS, units("""{"timeUnits":null}"""))
    assertArrayEquals(DEFAULT_UNITS, units("""{}"""))
    assertArrayEquals(DEFAULT_UNITS, units("""{"timeUnits":["SECOND"]}"""))
    assertArrayEquals(DEFAULT_UNITS, units("""{"timeUnits":"DAY"}"""))
  }

  @Test
  fun widgetsNeedPremiumASubscriptionOrATrial() {
    // Stores the premium JSON through SharedStorage on the module thread, then asks canUseWidgets
    // on the test thread, so each case overwrites the one before.
    fun canUse(premium: String): Boolean {
      store("premium", premium)
      return canUseWidgets(AppHost.app)
    }
    val later = System.currentTimeMillis() + day
    val earlier = System.currentTimeMillis() - day
    assertTrue(canUse("""{"enabled":true}"""))
    assertTrue(canUse("""{"enabled":false,"subscription":{"active":true}}"""))
    assertTrue(canUse("""{"enabled":false,"subscription":{"active":false},"trial":{"expiresAt":$later}}"""))
    assertFalse(canUse("""{"enabled":false,"subscription":{"active":false},"trial":{"expiresAt":$earlier}}"""))
    // A check runs only when every key before it is there.
    assertFalse(canUse("""{"enabled":false,"trial":{"expiresAt":$later}}"""))
    // Text that is not JSON and an empty value are both expected to deny widgets rather than
    // throw.
    assertFalse(canUse("not json"))
    assertFalse(canUse(""))
  }
}
