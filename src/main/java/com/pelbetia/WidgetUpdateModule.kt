/*
 * Lets JavaScript ask Android to redraw every placed instance of one home-screen widget provider:
 * update() looks up that provider's widget ids and broadcasts the standard update action addressed
 * to it alone.
 */
package com.pelbetia

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WidgetUpdateModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val ctx = reactContext

  override fun getName() = "WidgetUpdate"

  @ReactMethod
  fun update(promise: Promise) {
    val manager = AppWidgetManager.getInstance(ctx)
    val provider = ComponentName(ctx, "com.brivafen.countdowntoanything.CountdownWidget")
    val ids = manager.getAppWidgetIds(provider)
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
    intent.component = provider
    // With no widgets placed, ids is an empty array and the broadcast is still sent.
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
    ctx.sendBroadcast(intent)
    // Resolves once the broadcast is queued, before any widget has redrawn.
    promise.resolve(null)
  }
}
