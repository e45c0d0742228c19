/*
 * Disables a button for a countdown, relabels it once per second, and then restores its original
 * label, color and enabled state. A Timer thread does the counting, while every view change is
 * posted to the main thread.
 */
@file:JvmName("ButtonExtensionsKt")

package com.melvonix.tpg.common.android.view

import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.core.content.ContextCompat
import com.melvonix.tpg.common.android.R
import java.util.Timer
import java.util.TimerTask

fun Button.enableAfterCountDown(seconds: Int, buttonTextUpdate: (remaining: Int) -> String) {
  val handler = Handler(Looper.getMainLooper())
  val disabledColor = ContextCompat.getColor(context, R.color.colorBlack3)
  val enabledColor = ContextCompat.getColor(context, R.color.colorAccent)
  // Saved before any countdown label replaces it, so completion can put it back.
  val buttonTitle = text
  var remaining = seconds

  isEnabled = false
  setTextColor(disabledColor)

  val timer = Timer()

  timer.scheduleAtFixedRate(
    object : TimerTask() {
      override fun run() {
        // The first tick runs at once (delay 0), so seconds = 3 shows 2, then 1, and re-enables on
        // the third tick about two seconds later.
        val current = --remaining

        // Views may only be touched on the main thread, so the changes are posted there. current
        // is captured per tick, so each post uses its own value.
        handler.post {
          // check for completion
          if (current <= 0) {
            // Cancelling stops further ticks, so the restore runs once.
            timer.cancel()
            text = buttonTitle
            isEnabled = true
            setTextColor(enabledColor)
          } else {
            text = buttonTextUpdate(current)
          }
        }
      }
    },
    0,
    1000
  )
}
