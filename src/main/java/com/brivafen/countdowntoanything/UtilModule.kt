/*
 * Exposes to JavaScript, as a module constant, whether the device is set to a 24-hour clock.
 */
package com.brivafen.countdowntoanything

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class UtilModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val ctx = reactContext
  /**
   * JavaScript looks the module up under this name.
   */
  override fun getName() = "UtilModule"

  override fun getConstants(): MutableMap<String, Any?> {
    val constants = mutableMapOf<String, Any?>()
    constants.put("prefers24HourClock", android.text.format.DateFormat.is24HourFormat(ctx))
    return constants
  }
}
