/*
 * Renders the countdown home-screen widget from JSON the app keeps in the "RNSharedPrefs" shared
 * preferences. The provider's onUpdate calls updateAppWidget for each id, which builds RemoteViews
 * through createRemoteViews. That function checks the premium record, loads the widget's config
 * and finds the matching countdown. It then picks a target time and fills in the title, colours,
 * countdown text, target label and icon. The countdown text comes from getCountdownText, which
 * uses calculateTimeDiff and its calendar helpers to split the gap between now and the target into
 * the chosen units. All date math goes through java.util.Date and Calendar in the device's default
 * time zone.
 */
package com.brivafen.countdowntoanything

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.format.DateFormat
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keys are a unit name, optionally with an S suffix. getCountdownText appends S whenever the count
 * is not 1, so both 0 and 2 read as plural.
 */
val UNITS_TO_STR = mapOf(
  "YEAR" to "year",
  "YEARS" to "years",
  "MONTH" to "month",
  "MONTHS" to "months",
  "WEEK" to "week",
  "WEEKS" to "weeks",
  "DAY" to "day",
  "DAYS" to "days",
  "HOUR" to "hour",
  "HOURS" to "hours",
  "MINUTE" to "minute",
  "MINUTES" to "minutes",
  "SECOND" to "second",
  "SECONDS" to "seconds",
  "WEEKDAY" to "weekday",
  "WEEKDAYS" to "weekdays"
)
const val SECONDS_IN_MINUTE = 60
const val MINUTES_IN_HOUR = 60
const val HOURS_IN_DAY = 24
const val SECONDS_IN_HOUR = MINUTES_IN_HOUR * SECONDS_IN_MINUTE
const val SECONDS_IN_DAY = SECONDS_IN_HOUR * HOURS_IN_DAY
const val MIN_UNITS_TO_SHOW = 2
/**
 * calculateTimeDiff always fills units in this order, largest first, whatever order the countdown
 * lists them in.
 */
val COMBINABLE_UNIT_ORDER = listOf("YEAR", "MONTH", "WEEK", "DAY", "HOUR")
/**
 * WEEKDAY is honoured only when it is the sole unit (see isWeekdayTimeUnits). getCountdownText
 * also walks units in this order.
 */
val SUPPORTED_UNITS = COMBINABLE_UNIT_ORDER + "WEEKDAY"
/**
 * YEAR and MONTH have no fixed length and are measured with calendar arithmetic, so only
 * fixed-length units appear here.
 */
val SECONDS_PER = mapOf(
  "WEEK" to 7 * SECONDS_IN_DAY.toDouble(),
  "DAY" to SECONDS_IN_DAY.toDouble(),
  "HOUR" to SECONDS_IN_HOUR.toDouble(),
  "MINUTE" to SECONDS_IN_MINUTE.toDouble()
)
/**
 * Fallback that getUnitsForCountdown uses when a countdown has no usable units.
 */
val DEFAULT_UNITS = arrayOf("DAY", "HOUR")

/**
 * Reads hours and minutes in the default time zone. Seconds are not checked, so any target at
 * local midnight counts as a whole-day countdown.
 */
fun isFullDayCountdown(date: Date): Boolean {
  return date.hours == 0 && date.minutes == 0;
}

/**
 * Only past targets get a "now" status. A whole-day target stays nowDay for the 24 hours after it,
 * and this is checked before the hour rule. Any other target is nowHour for one hour after it
 * passes. Example: a midnight target seen at 15:00 the same day is 54,000 s past, which is under
 * 86,400, so the result is nowDay.
 */
fun getDateStatus(date: Date): DATE_STATUS {
  val now = Date()
  val diffInSec = (date.time - now.time) / 1000

  return if (diffInSec < 0) {
    val seconds = abs(diffInSec)

    if (isFullDayCountdown(date) && seconds < SECONDS_IN_DAY) {
      DATE_STATUS.nowDay
    } else if (seconds < SECONDS_IN_HOUR) {
      DATE_STATUS.nowHour
    } else {
      DATE_STATUS.countingUp
    }
  } else {
    DATE_STATUS.countingDown
  }
}

/**
 * Each entry is epoch milliseconds. The first entry in array order that is still ahead, or still
 * in its "now" window, wins; otherwise the last entry is used. An empty array reaches getLong(-1),
 * which throws JSONException.
 */
fun getTargetForCalculation(target: JSONArray): Long {
  for (i in 0 until target.length()) {
    val it = target.getLong(i)
    if (getDateStatus(Date(it)) != DATE_STATUS.countingUp) {
      return it
    }
  }
  return target.getLong(target.length() - 1)
}

/**
 * Linear scan that returns the first entry whose "id" matches, or null. An entry without an "id"
 * string makes getString throw.
 */
fun findCountdownById(countdowns: JSONArray, idToFind: String): JSONObject? {
  for (index in 0 until countdowns.length()) {
    val item = countdowns.getJSONObject(index)
    if (item.getString("id") == idToFind) {
      return item
    }
  }
  return null
}

// Relative luminance of a color
fun getLuminosity(color: Int): Double {
  // Each 0–255 channel is scaled to 0–1 and linearised before weighting, so the result runs from
  // 0.0 for black to 1.0 for white. createRemoteViews compares it with 0.5 to choose dark or light
  // text.
  val channels = arrayOf(Color.red(color), Color.green(color), Color.blue(color))
  val factor = channels.map { value ->
    val decimal = value / 255.0
    if (decimal <= 0.03928) decimal / 12.92 else ((decimal + 0.055) / 1.055).pow(2.4)
  }

  val r = factor[0]
  val g = factor[1]
  val b = factor[2]

  return 0.2126 * r + 0.7152 * g + 0.0722 * b
}

/**
 * The earlier date is moved into the later date's calendar year; if that copy lands after the
 * later date, the final year is incomplete. Example: earlier in June, later in March three
 * calendar years on gives 3, but the copy lands in June after the later date, so the result is 2.
 */
fun getYearDiff(earlierDate: Date, laterDate: Date): Int {
  val yearDiff = laterDate.year - earlierDate.year
  if (yearDiff == 0) {
    return 0
  }

  val dummyDate = Date(earlierDate.time)
  dummyDate.year = laterDate.year

  return if (dummyDate.after(laterDate)) yearDiff - 1 else yearDiff
}

/**
 * Counts calendar months, then shifts a copy of the earlier date by that many; Date normalises an
 * overflowing month into later years. Example: earlier on the 20th, later on the 5th two months on
 * gives 2, but the copy on the 20th falls after the later date, so the result is 1.
 */
fun getMonthDiff(earlierDate: Date, laterDate: Date): Int {
  val monthDiff = (laterDate.year - earlierDate.year) * 12 + (laterDate.month - earlierDate.month)
  if (monthDiff == 0) {
    return 0
  }

  val dummyDate = Date(earlierDate.time)
  dummyDate.month += monthDiff
  return if (dummyDate.after(laterDate)) monthDiff - 1 else monthDiff
}

/**
 * The time of day is kept, since only year, month and day are set.
 */
fun addMonths(date: Date, months: Int): Date {
  val dayOfMonth = Calendar.getInstance().run {
    timeInMillis = date.time
    get(Calendar.DAY_OF_MONTH)
  }

  return Calendar.getInstance().run {
    timeInMillis = date.time
    set(get(Calendar.YEAR), get(Calendar.MONTH) + months + 1, 0)

    // Clamps to the month's length. 15 January plus one month keeps the 15th. 31 January plus one
    // month ends on the last day of February, because 31 is not below it.
    if (dayOfMonth < get(Calendar.DAY_OF_MONTH)) {
      set(get(Calendar.YEAR), get(Calendar.MONTH), dayOfMonth)
      time
    } else {
      time
    }
  }
}

fun isWeekdayTimeUnits(units: Array<String>): Boolean {
  return units.size == 1 && units[0] == "WEEKDAY"
}

/**
 * Date.day is the day of the week in the default time zone: 0 for Sunday, 6 for Saturday.
 */
fun isWeekend(date: Date): Boolean {
  return date.day == 0 || date.day == 6
}

/**
 * Each whole week adds five weekdays; the leftover days are then stepped through one at a time,
 * counting the starting day if it is a weekday. Example: Monday 09:00 to Thursday 09:00 a week
 * later is 10 days. One week gives 5, then Monday, Tuesday and Wednesday add 3, for 8.
 */
fun getWeekdayDiff(earlierDate: Date, laterDate: Date): Int {
  var currentDate = Date(earlierDate.time)

  // A weekend start is moved to that day's midnight, so the day-by-day steps begin at the start of
  // a day.
  if (isWeekend(currentDate)) {
    currentDate.hours = 0;
    currentDate.minutes = 0;
    currentDate.seconds = 0;
  }

  val secBetween = abs((laterDate.time - earlierDate.time) / 1000.0)
  val weeks = floor(secBetween / SECONDS_PER["WEEK"]!!).toInt()
  var weekdayDiff = weeks * 5
  // Setting a day past the month's end is normalised by Date into the following months.
  currentDate.date = earlierDate.date + weeks * 7

  var days = 0
  while (currentDate.time < laterDate.time && days < 7) {
    val isWeekend = isWeekend(currentDate)
    weekdayDiff += if (isWeekend) 0 else 1
    currentDate.date += 1
    days += 1
  }

  return weekdayDiff
}

/**
 * Before the target, the two dates are swapped so earlierDate is now and laterDate is the target;
 * after it, earlierDate stays the target. secondsDiff holds the remaining gap, which each unit
 * consumes in turn. The result pairs the unit counts with whether the target has passed.
 */
fun calculateTimeDiff(dateInMs: Long, units: Array<String>): TimeDiff {
  var earlierDate = Date(dateInMs) // Target
  val now = Date()
  var laterDate = now
  val isEndedCountdown = earlierDate.before(laterDate)

  if (isEndedCountdown) {
    // Treat full-day as an edge case, never past the target,
    // but they are counted as past starting the next day
    if (isFullDayCountdown(earlierDate)) {
      val calendar = Calendar.getInstance()
      calendar.time = earlierDate;
      calendar.add(Calendar.DAY_OF_MONTH, 1)
      earlierDate = calendar.time
    }
  } else {
    // Counting down: now comes before the target
    val temp = earlierDate // this is the target
    earlierDate = laterDate
    laterDate = temp
  }
  // Keeps the target, after any whole-day shift, for the month rollover check below, because
  // earlierDate and laterDate are reassigned.
  val targetDate = if (isEndedCountdown) earlierDate else laterDate

  var secondsDiff = abs((laterDate.time - earlierDate.time) / 1000.0) // can have partial seconds

  val resultingUnits = mutableMapOf<String, Int>()
  // Get the largest time diff in list of valid time units of TimeUnits
  if (isWeekdayTimeUnits(units)) {
    resultingUnits[units[0]] = getWeekdayDiff(earlierDate, laterDate)
  } else {
    // Otherwise, get the diff for all units and their remainder
    for (unit in COMBINABLE_UNIT_ORDER) {
      if (units.contains(unit)) {
        when (unit) {
          "YEAR" -> {
            val yearDiff = getYearDiff(earlierDate, laterDate)
            resultingUnits[unit] = yearDiff
            val temp = Date(earlierDate.time)
            temp.year = earlierDate.year + yearDiff
            // Advances earlierDate so later units are measured from the end of the whole years.
            secondsDiff -= (temp.time - earlierDate.time) / 1000.0
            earlierDate = temp
          }
          "MONTH" -> {
            val monthDiff = getMonthDiff(earlierDate, laterDate)
            resultingUnits[unit] = monthDiff
            val temp = addMonths(earlierDate, monthDiff)
            secondsDiff -= (temp.time - earlierDate.time) / 1000.0
          }
          else -> {
            // Only WEEK, DAY and HOUR reach this branch, and each has an entry in SECONDS_PER.
            val diff = floor(secondsDiff / SECONDS_PER[unit]!!).toInt()
            resultingUnits[unit] = diff
            secondsDiff -= diff * SECONDS_PER[unit]!!
          }
        }
      }
    }

    // Uses the countdown's own unit order, not COMBINABLE_UNIT_ORDER; getUnitsForCountdown never
    // returns an empty list. When DAY is listed last, the day count is raised by one, even for an
    // exact number of days.
    if (units.last() == "DAY") {
      resultingUnits["DAY"] = resultingUnits["DAY"]!! + 1
      // Carries a full week. Example: 13.5 days with WEEK then DAY gives 1 week 6 days; raising
      // the days to 7 turns this into 2 weeks 0 days.
      if (units.size >= 2 && units[units.size - 2] == "WEEK" && resultingUnits["DAY"] != null && resultingUnits["DAY"] == 7) {
        resultingUnits["WEEK"] = resultingUnits["WEEK"]!! + 1
        resultingUnits["DAY"] = 0
      }
      // Carries into a month when at least 28 days remain and the target falls on today's day of
      // the month.
      if (units.size >= 2 &&
        units[units.size - 2] == "MONTH" &&
        resultingUnits["DAY"]!! >= 28 && // Need enough days to make up a month
        targetDate.date == now.date
      ) {
        resultingUnits["MONTH"] = resultingUnits["MONTH"]!! + 1
        resultingUnits["DAY"] = 0
      }
    }
  }

  return TimeDiff(resultingUnits, isEndedCountdown)
}

/**
 * Status is checked first, so the "now" cases skip the diff entirely. Otherwise units are read in
 * SUPPORTED_UNITS order, and any unit not computed is skipped. Leading zeros are dropped unless a
 * larger unit was already shown or the end of the list is near. Example: YEAR, MONTH, DAY, HOUR as
 * 0, 0, 5, 3 skip YEAR and MONTH and give "5 days, 3 hours".
 */
fun getCountdownText(target: Long, units: Array<String>, maxUnits: Int): String {
  val dateStatus = getDateStatus(Date(target))
  return when (dateStatus) {
    DATE_STATUS.nowDay -> "It's today!"
    DATE_STATUS.nowHour -> "It's now!"
    else -> {
      var countdown = ""
      // Takes the first component of the result, the map from unit to count.
      val (duration) = calculateTimeDiff(target, units)

      var prevUnitsHasValue = false
      var shownUnitCount = 0
      var visitedUnitCount = 0
      for (key in SUPPORTED_UNITS) {
        // Both visited and shown counts are subtracted in the end test below, so a shown unit
        // moves the minimum-display zone closer twice.
        val value = duration[key] ?: continue

        // check to see if hit the end of MIN_UNITS_TO_SHOW of minimum units to show
        val reachedEndOfMinUnits = units.size - visitedUnitCount - shownUnitCount <= MIN_UNITS_TO_SHOW

        // Show trailing zeros up to MIN_UNITS_TO_SHOW or does have previous unit value
        val shouldShowValue = value > 0 ||
          prevUnitsHasValue ||
          reachedEndOfMinUnits

        if (shouldShowValue) {
          // The count uses the default locale's digit grouping, and a non-breaking space keeps the
          // number and its word together.
          val newUnit = "${
            String.format(
              "%,d",
              value
            )
          }\u00A0${
            UNITS_TO_STR["${key}${if (value == 1) "" else "S"}"]
          }"

          // The separator depends on shownUnitCount: a comma after the first unit, a newline after
          // the second, a comma after the third. Four units therefore form two lines, which
          // createRemoteViews splits.
          countdown += newUnit;

          // we reached the last countdown unit or the maxUnits
          if (visitedUnitCount == units.size - 1 || shownUnitCount == maxUnits - 1) {
            // Stops once the last listed unit is reached or maxUnits units are shown, so no
            // trailing separator is added.
            break
          }

          // Alternate between a comma and a new line
          countdown += if (shownUnitCount % 2 == 0) ", " else "\n"
          shownUnitCount += 1

          prevUnitsHasValue = true
        }

        visitedUnitCount += 1
      }

      countdown
    }
  }
}

/**
 * Whole-day targets show only the date; others add the time in the device's 12- or 24-hour style.
 * Locale.UK keeps month names in English whatever the device language.
 */
fun formatDateMaybeTime(context: Context, date: Date): String {
  val datePattern = "d MMMM yyyy"
  val timePattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mmaaa"
  return SimpleDateFormat(if (isFullDayCountdown(date)) datePattern else "$datePattern 'at' $timePattern", Locale.UK).format(date);
}

/**
 * Access is granted if premium is enabled, a subscription is active, or a trial's expiresAt is
 * still ahead. These checks run in order, so a missing field in an earlier check throws and
 * returns false before later checks run. The empty default string also fails to parse and returns
 * false.
 */
fun canUseWidgets(context: Context): Boolean {
  val prefs = context.getSharedPreferences("RNSharedPrefs", Context.MODE_PRIVATE)
  val premiumStr = prefs.getString("premium", "")
  try {
    val premiumObj = JSONObject(premiumStr)
    if (premiumObj.getBoolean("enabled")) {
      return true
    }
    if (premiumObj.getJSONObject("subscription").getBoolean("active")) {
      return true
    }
    if (premiumObj.getJSONObject("trial").getLong("expiresAt") > System.currentTimeMillis()) {
      return true
    }
  } catch (e: JSONException) {
    /* JSON could not be parsed or property not found */
    return false
  }
  return false
}

/**
 * Hides all four states first so only the chosen one ends up visible; any other view type leaves
 * all four hidden.
 */
fun showView(viewType: WIDGET_VIEW_TYPE, views: RemoteViews) {
  views.setViewVisibility(R.id.widget_error, View.GONE)
  views.setViewVisibility(R.id.widget_container, View.GONE)
  views.setViewVisibility(R.id.widget_premium, View.GONE)
  views.setViewVisibility(R.id.widget_loading, View.GONE)

  when (viewType) {
    WIDGET_VIEW_TYPE.active -> views.setViewVisibility(R.id.widget_container, View.VISIBLE)
    WIDGET_VIEW_TYPE.error -> views.setViewVisibility(R.id.widget_error, View.VISIBLE)
    WIDGET_VIEW_TYPE.premium -> views.setViewVisibility(R.id.widget_premium, View.VISIBLE)
    WIDGET_VIEW_TYPE.loading -> views.setViewVisibility(R.id.widget_loading, View.VISIBLE)
    else -> {

    };
  }
}

/**
 * Keeps the stored order and any duplicates, and drops names outside SUPPORTED_UNITS, such as
 * "MINUTE". A missing or null key, an empty result or a JSON error all fall back to DEFAULT_UNITS,
 * so the result is never empty.
 */
fun getUnitsForCountdown(countdown: JSONObject): Array<String> {
  var isTimeUnitsEmpty = false;
  var units = arrayOf<String>()
  try {
    if (countdown.isNull("timeUnits")) {
      isTimeUnitsEmpty = true
    } else {
      val timeUnits = countdown.getJSONArray("timeUnits")
      // Filter only for valid units
      for (i in 0 until timeUnits.length()) {
        val unit = timeUnits.get(i) as String
        if (SUPPORTED_UNITS.contains(unit)) {
          units = units.plus(unit)
        }
      }
      if (units.isEmpty()) {
        isTimeUnitsEmpty = true
      }
    }
  } catch (e: JSONException) {
    /* JSON invalid */
    isTimeUnitsEmpty = true
  }

  if (isTimeUnitsEmpty) {
    return DEFAULT_UNITS
  }

  return units
}

/**
 * Without premium access, only the premium prompt is shown. Otherwise the countdown named in the
 * widget's config is looked up in the "data" JSON. If none matches, including when the empty
 * default list is used, the error view is shown. The tap-to-open intent is attached in every case.
 */
fun createRemoteViews(context: Context, appWidgetId: Int, layoutId: Int): RemoteViews {
  val views = RemoteViews(context.packageName, layoutId)
  if (!canUseWidgets(context)) {
    showView(WIDGET_VIEW_TYPE.premium, views)
  } else {
    val widgetConfig = loadWidgetConfig(context, appWidgetId);
    // Get and parse data
    val prefs = context.getSharedPreferences("RNSharedPrefs", Context.MODE_PRIVATE)
    val settings = prefs.getString("settings", null)
    val settingsObj = if (settings != null) JSONObject(settings) else null
    // A missing settings string or a missing key both yield false.
    val isTargetShownOnCountdowns = settingsObj?.optBoolean("isTargetShownOnCountdowns") ?: false
    val data = prefs.getString("data", "{\"countdowns\": []}")
    val dataObj = JSONObject(data!!)
    val countdowns = dataObj.getJSONArray("countdowns")
    val countdown = findCountdownById(countdowns, widgetConfig.id)

    // Set counts and colors
    if (countdown != null) {
      var colorTextPrimary: String
      var colorTextTertiary: String
      val colorTextSecondary: String
      val colors = countdown.optJSONObject("colors")
      var countdownTransparentDarkColor = "#EEEEEE"
      // "solid" tints the solid background with the countdown's colour. Any other value uses the
      // semi-transparent background with fixed light text.
      if (widgetConfig.color == "solid") {
        val backgroundColor = countdown.getString("color")
        val colorParsed = Color.parseColor(backgroundColor)
        views.setInt(R.id.widget_background_solid, "setColorFilter", colorParsed)
        views.setViewVisibility(R.id.widget_background_solid, View.VISIBLE)
        views.setViewVisibility(R.id.widget_background_semi, View.GONE)
        val overlayAmount = 0.5
        val luminosity = getLuminosity(colorParsed)
        // Per-countdown colours win when a colors object exists. Otherwise text is dark when the
        // background's luminosity is above 0.5 and light below it. Example: white has luminosity
        // 1.0, so the title gets "#99000000".
        colorTextPrimary = colors?.getString("title")
          ?: (if (luminosity > overlayAmount) "#99000000" else "#EAFFFFFF")
        colorTextSecondary = colors?.getString("countdown") ?: if (luminosity > overlayAmount) "#000000" else "#FFFFFF"
        colorTextTertiary = colors?.getString("target") ?: colorTextPrimary
      } else {
        views.setViewVisibility(R.id.widget_background_solid, View.GONE)
        views.setViewVisibility(R.id.widget_background_semi, View.VISIBLE)
        colorTextPrimary = "#FFFFFF"
        colorTextTertiary = countdownTransparentDarkColor
        colorTextSecondary = colorTextPrimary
      }

      // Title
      views.setViewVisibility(R.id.widget_title, View.GONE)
      views.setViewVisibility(R.id.widget_title_multiline, View.GONE)
      // The single-line title view is used when the icon is shown, the multiline one when it is
      // hidden. Both were hidden just above, so the unused one stays gone.
      val titleId = if (widgetConfig.isIconVisible) R.id.widget_title else R.id.widget_title_multiline
      views.setTextViewText(titleId, countdown.getString("title"))
      views.setTextColor(titleId, Color.parseColor(colorTextPrimary))
      views.setViewVisibility(titleId, if (widgetConfig.isTitleVisible) View.VISIBLE else View.GONE)

      // Units
      // Calculate Time
      val textColorParsed = Color.parseColor(colorTextSecondary)
      // The same chosen target feeds both the countdown text and the target label.
      val targetForCalculation = getTargetForCalculation(countdown.getJSONArray("target"))
      // Four units at most, which the separators in getCountdownText turn into at most two lines.
      val countdownStr = getCountdownText(targetForCalculation, getUnitsForCountdown(countdown), 4);
      // Text before the first newline goes to the major line and the next part to the minor line,
      // which is hidden when there is no newline.
      val countdownStrSplit = countdownStr.split("\n")
      views.setTextViewText(R.id.widget_major_units, countdownStrSplit[0])
      views.setTextColor(R.id.widget_major_units, textColorParsed)
      if (countdownStrSplit.size > 1 && countdownStrSplit[1] != null) {
        views.setViewVisibility(R.id.widget_minor_units, View.VISIBLE)
        views.setTextViewText(R.id.widget_minor_units, countdownStrSplit[1])
        views.setTextColor(R.id.widget_minor_units, textColorParsed)
      } else {
        views.setViewVisibility(R.id.widget_minor_units, View.GONE)
      }

      // Target
      if (isTargetShownOnCountdowns) {
        val formattedDateMaybeTime = formatDateMaybeTime(context, Date(targetForCalculation))
        views.setTextViewText(R.id.widget_target, formattedDateMaybeTime)
        views.setTextColor(R.id.widget_target, Color.parseColor(colorTextTertiary))
        views.setViewVisibility(R.id.widget_target, View.VISIBLE)
      } else {
        views.setViewVisibility(R.id.widget_target, View.GONE)
      }

      // Icon
      val resName = "src_assets_icons_countdown_${countdown.getString("icon").lowercase()}"
      // The drawable is looked up by a name built from the lowercased icon field; getIdentifier
      // returns 0 when no drawable has that name.
      val iconRes = context.resources.getIdentifier(resName, "drawable", context.packageName)
      views.setImageViewResource(R.id.widget_icon, iconRes)
      views.setViewVisibility(R.id.widget_icon, if (widgetConfig.isIconVisible) View.VISIBLE else View.GONE)

      // Finally, show active view
      showView(WIDGET_VIEW_TYPE.active, views)
    } else {
      showView(WIDGET_VIEW_TYPE.error, views)
    }
  }

  // Click to open app
  val launchIntent = Intent(context, MainActivity::class.java)
  // Every widget gets request code 0 and the same explicit intent, so a tap on any widget opens
  // MainActivity. FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
  val launchPendingIntent = PendingIntent.getActivity(
    context,
    0,
    launchIntent,
    PendingIntent.FLAG_IMMUTABLE
  )
  views.setOnClickPendingIntent(R.id.widget_parent, launchPendingIntent)

  return views;
}

/**
 * Each layout comes from its own createRemoteViews call, so the preferences are read once per
 * layout.
 */
internal fun updateAppWidget(
  context: Context,
  appWidgetManager: AppWidgetManager,
  appWidgetId: Int
) {
  val views: RemoteViews =
    createRemoteViews(context, appWidgetId, R.layout.countdown_widget)

  // Prerequisite: min API 31 for horizontal/vertical
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    val viewsVertical: RemoteViews =
      createRemoteViews(context, appWidgetId, R.layout.countdown_widget_vertical)

    // Tell the AppWidgetManager to perform an update on the current app widget
    val viewMapping: Map<SizeF, RemoteViews> = mapOf(
      SizeF(0f, 0f) to viewsVertical,
      SizeF(200f, 0f) to views
    )
    // The launcher picks the mapping that fits the widget's current size. Widths of 200dp or more
    // get the standard layout, and narrower widths get the vertical one.
    val remoteViews = RemoteViews(viewMapping);
    appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
  } else {
    // For older versions, update with the original view
    appWidgetManager.updateAppWidget(appWidgetId, views)
  }
}

/**
 * The home-screen widget. Each widget shows the countdown that its configure activity stored.
 */
class CountdownWidget : AppWidgetProvider() {
  /**
   * The framework passes every id being refreshed; each widget is rebuilt independently from its
   * own config.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      updateAppWidget(context, appWidgetManager, appWidgetId)
    }
  }

  /**
   * Hands each removed widget id to deleteWidgetConfig.
   */
  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    for (appWidgetId in appWidgetIds) {
      deleteWidgetConfig(context, appWidgetId)
    }
  }
}
