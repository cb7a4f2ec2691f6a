/*
 * Mutable record pairing an id with a color and two visibility flags.
 */
package com.brivafen.countdowntoanything

data class CtaWidgetConfig(
  var id: String,
  var color: String,
  var isIconVisible: Boolean,
  var isTitleVisible: Boolean
) {}
