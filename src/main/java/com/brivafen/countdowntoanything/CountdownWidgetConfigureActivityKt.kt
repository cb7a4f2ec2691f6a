@file:JvmName("CountdownWidgetConfigureActivityKt")

package com.brivafen.countdowntoanything

import android.content.Context

/**
 * Each widget's settings live under "appwidget_<id>" plus suffixes. For example, id 7 uses
 * "appwidget_7", "appwidget_7_color", "appwidget_7_isIconVisible" and
 * "appwidget_7_isTitleVisible". apply() writes asynchronously.
 */
fun saveWidgetConfig(
    context: Context, appWidgetId: Int, config: CtaWidgetConfig
) {
    val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
    prefs.putString(PREF_PREFIX_KEY + appWidgetId, config.id)
    prefs.putString(
        PREF_PREFIX_KEY + appWidgetId + "_color", config.color
    )
    prefs.putBoolean(
        PREF_PREFIX_KEY + appWidgetId + "_isIconVisible",
        config.isIconVisible
    )
    prefs.putBoolean(
        PREF_PREFIX_KEY + appWidgetId + "_isTitleVisible",
        config.isTitleVisible
    )
    prefs.apply()
}

/**
 * Missing keys fall back to an empty id, "solid", and icon and title visible, so an unconfigured
 * widget reads as defaults.
 */
fun loadWidgetConfig(
    context: Context, appWidgetId: Int
): CtaWidgetConfig {
    val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val id = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
    val color = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_color", null)
    val isIconVisible = prefs.getBoolean(
        PREF_PREFIX_KEY + appWidgetId + "_isIconVisible", true
    )
    val isTitleVisible = prefs.getBoolean(
        PREF_PREFIX_KEY + appWidgetId + "_isTitleVisible", true
    )

    return CtaWidgetConfig(
        id ?: "", color ?: "solid", isIconVisible, isTitleVisible
    )
}

/**
 * Removes the four keys saveWidgetConfig writes. A new setting must be added here too, or it
 * outlives its widget.
 */
fun deleteWidgetConfig(context: Context, appWidgetId: Int) {
    val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
    prefs.remove(PREF_PREFIX_KEY + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_color")
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_isIconVisible")
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_isTitleVisible")
    prefs.apply()
}

private const val PREFS_NAME =
    "com.brivafen.countdowntoanything.CountdownWidget"
private const val PREF_PREFIX_KEY = "appwidget_"
