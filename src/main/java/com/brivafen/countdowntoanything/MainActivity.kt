package com.brivafen.countdowntoanything

import com.facebook.react.ReactActivity

/**
 * The launcher activity, opened by the widget and the notifications; it shows the JavaScript
 * component registered under this name.
 */
class MainActivity : ReactActivity() {
  override fun getMainComponentName() = "Countdown"
}
