/*
 * Lets the user pick which saved countdown an app widget shows, set its display options, and store
 * that choice for the widget. onCreate reads the widget id from the launching intent and parses
 * the countdowns JSON stored under "data" in the "RNSharedPrefs" preferences. It then preselects
 * the row whose id matches the config loaded for this widget. The search box filters the list. On
 * save, the chosen id and checkbox states go through saveWidgetConfig, updateAppWidget is called,
 * and RESULT_OK with the id is returned to the host. The three top-level functions share keys
 * built from PREF_PREFIX_KEY plus the widget id.
 */
package com.brivafen.countdowntoanything

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SearchView
import android.widget.Toast

import org.json.JSONObject

/**
 * The configuration screen for the [CountdownWidget] AppWidget.
 */
class CountdownWidgetConfigureActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID until read from the intent; every preference key for this widget
     * is built from it.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.countdown_widget_configure)

        // Find the widget id from the intent.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Falls back to an empty countdowns array when nothing is saved, so the list shows no
        // rows.
        val savedData =
            getSharedPreferences("RNSharedPrefs", Context.MODE_PRIVATE).getString(
                "data", "{\"countdowns\": []}"
            )
        val jsonData = JSONObject(savedData)
        val countdowns = jsonData.getJSONArray("countdowns")

        // For a widget never configured, the loaded id is "", so no countdown matches and nothing
        // is preselected.
        val config = loadWidgetConfig(this.applicationContext, appWidgetId)

        val listView = findViewById<ListView>(R.id.widget_countdown_list)
        val adapterData = mutableListOf<CtaWidgetListItem>()
        // -1 means no row to check, the same value ListView uses for checkedItemPosition when
        // nothing is checked.
        var selectedIndex = -1

        for (i in 0..<countdowns.length()) {
            val countdown = countdowns.getJSONObject(i)
            val id = countdown.getString("id")
            val title = countdown.getString("title")
            adapterData.add(CtaWidgetListItem(id, title))
            // i can serve as a list position because rows are added in array order before any
            // filtering.
            if (countdown.getString("id") == config.id) {
                selectedIndex = i
            }
        }

        val adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_single_choice, adapterData
        )
        listView.adapter = adapter

        if (selectedIndex != -1) listView.setItemChecked(selectedIndex, true)

        val searchInput = findViewById<SearchView>(R.id.widget_configure_search_input)

        searchInput.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to the SearchView default; filtering already
                // happens on each text change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Checked states stay at their positions while the filter reorders the rows, so the
                // checked countdown is checked again at its place in the filtered list, if there.
                val checkedItem = listView.checkedItemPosition.takeIf { it != -1 }?.let { adapter.getItem(it) }
                // The filter runs asynchronously, and this listener runs once the filtered rows
                // are published.
                adapter.filter.filter(newText) {
                    listView.clearChoices()
                    val position = adapter.getPosition(checkedItem)
                    if (position != -1) listView.setItemChecked(position, true)
                }
                return true
            }
        })

        val transparentCheckbox = findViewById<CheckBox>(R.id.widget_transparent_checkbox)
        // The checkbox is checked when the stored color is "solid", and on save checked maps back
        // to "solid". For example, a new widget loads the default "solid", so the box starts
        // checked.
        transparentCheckbox.isChecked = config.color == "solid"

        val showIconCheckbox = findViewById<CheckBox>(R.id.widget_option_show_icon)
        showIconCheckbox.isChecked = config.isIconVisible

        val showTitleCheckbox = findViewById<CheckBox>(R.id.widget_option_show_title)
        showTitleCheckbox.isChecked = config.isTitleVisible

        val saveBtn = findViewById<Button>(R.id.widget_configure_save_button)

        saveBtn.setOnClickListener {
            // checkedItemPosition is -1 when nothing is checked, including after a filter hides
            // the checked countdown.
            if (listView.checkedItemPosition == -1) {
                Toast.makeText(
                    applicationContext, "Please select a countdown",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // The position indexes the currently filtered rows, so this returns the row the user
            // sees as checked.
            val widgetData = adapter.getItem(listView.checkedItemPosition) ?: return@setOnClickListener

            // Adapter rows keep only id and title, so the full countdown object is found again by
            // id in the parsed array.
            var selectedCountdown: JSONObject? = null

            for (i in 0..jsonData.getJSONArray("countdowns").length()) {
                val countdown = countdowns.getJSONObject(i)
                if (countdown.getString("id") == widgetData.id) {
                    selectedCountdown = countdown
                    break
                }
            }

            if (selectedCountdown == null) return@setOnClickListener

            // Unchecked stores "semi-transparent"; the two flags are stored exactly as the boxes
            // show them.
            saveWidgetConfig(
                this, appWidgetId,
                CtaWidgetConfig(
                    selectedCountdown.getString("id"),
                    if (transparentCheckbox.isChecked) "solid" else "semi-transparent",
                    showIconCheckbox.isChecked,
                    showTitleCheckbox.isChecked
                )
            )

            val appWidgetManager = AppWidgetManager.getInstance(this)
            updateAppWidget(this, appWidgetManager, appWidgetId)

            // Make sure we pass back the original appWidgetId
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // RESULT_OK replaces the CANCELED result set in onCreate and tells the host to keep
            // the placed widget.
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }
}

/**
 * Writes four entries for one widget; for id 7 the keys are "appwidget_7", "appwidget_7_color",
 * "appwidget_7_isIconVisible" and "appwidget_7_isTitleVisible". apply() commits them
 * asynchronously.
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
 * Reads the same four keys that saveWidgetConfig writes. Missing values default to an empty id,
 * color "solid", and both visibility flags true.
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
 * Removes the same four keys, so a removed widget id leaves none of its entries behind.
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
