/*
 * Registers the app's native modules with the React Native bridge. Each call to
 * createNativeModules builds a new instance of each of the five modules, all sharing the same
 * application context. createViewManagers contributes no native views.
 */
package com.brivafen.countdowntoanything

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.brivafen.countdowntoanything.notifications.NotificationsModule
import com.garlanex.SharedStorageModule

class MyAppPackage: ReactPackage {
  override fun createViewManagers(
    reactContext: ReactApplicationContext):MutableList<ViewManager<View, ReactShadowNode<*>>> {
    // Returning an empty list means this package adds no custom view types.
    return arrayListOf()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return listOf(
      BackupModule(reactContext),
      NotificationsModule(reactContext),
      UtilModule(reactContext),
      WidgetModule(reactContext),
      SharedStorageModule(reactContext)
    ).toMutableList()
  }
}
