/*
 * Id and title pair whose toString gives only the title, so default string rendering shows it.
 */
package com.brivafen.countdowntoanything

data class CtaWidgetListItem(
  var id: String,
  var title: String
) {
  override fun toString(): String {
    return title
  }
}
