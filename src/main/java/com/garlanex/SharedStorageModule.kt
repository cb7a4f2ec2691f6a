/*
 * This exposes string get, set and remove over one private SharedPreferences file to React Native
 * as the "SharedStorage" module, resolving each call's promise directly.
 */
package com.garlanex

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class SharedStorageModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
    private val sharedPrefs = reactContext.getSharedPreferences("RNSharedPrefs", Context.MODE_PRIVATE)

    override fun getName(): String {
    return "SharedStorage"
  }

  @ReactMethod
  fun getItem(key: String, options: ReadableMap, promise: Promise) {
    // A missing key resolves to an empty string, so JavaScript cannot tell an absent key from a
    // stored empty value.
    promise.resolve(sharedPrefs.getString(key, ""))
  }


  @ReactMethod
  fun setItem(key: String, value: String, options: ReadableMap, promise: Promise) {
    val editor = sharedPrefs.edit()
    editor.putString(key, value)
    // apply() commits in memory and writes to disk in the background, so the promise resolves
    // before the write reaches disk.
    editor.apply()

    promise.resolve(null)
  }


  @ReactMethod
  fun removeItem(key: String, options: ReadableMap, promise: Promise) {
    val editor = sharedPrefs.edit()
    editor.remove(key)
    editor.apply()

    promise.resolve(null)
  }
}
