/*
 * Four named states, in order from counting down to counting up.
 */
package com.brivafen.countdowntoanything

public enum class DATE_STATUS {
  countingDown,
  nowHour,
  nowDay,
  countingUp
}
