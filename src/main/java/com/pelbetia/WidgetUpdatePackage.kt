/*
 * Registers WidgetUpdateModule with React Native so JavaScript reaches it as "WidgetUpdate".
 */
package com.pelbetia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class WidgetUpdatePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) =
    Arrays.asList<NativeModule>(WidgetUpdateModule(reactContext))

  /**
   * No native views are exported, only the module.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext) =
    emptyList<ViewManager<*, *>>()
}
