/*
 * Enumerates the kinds of content a widget view can be shown with.
 */
package com.brivafen.countdowntoanything

public enum class WIDGET_VIEW_TYPE {
  active,
  premium,
  error,
  loading
}
