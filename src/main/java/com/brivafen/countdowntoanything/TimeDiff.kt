/*
 * Pairs a map of named duration parts with a counting-up flag.
 */
package com.brivafen.countdowntoanything

data class TimeDiff(
  var duration: Map<String, Int>,
  var isCountingUp: Boolean
) {}
