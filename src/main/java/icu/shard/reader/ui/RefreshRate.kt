package icu.shard.reader.ui

import android.app.Activity
import android.os.Build
import android.view.Display

/**
 * Apply (or clear) a "high refresh rate" request on this activity's window:
 * the highest-refresh mode the display reports, kept only when it is no more
 * than [RATE_SLACK] Hz slower than the current mode.
 */
fun Activity.applyHighRefreshRate(enabled: Boolean) {
  val info = displayInfo()
  val attrs = window.attributes
  // Both preferences are zeroed first, so disabling, or finding no acceptable mode, clears any
  // earlier request.
  attrs.preferredRefreshRate = 0f
  attrs.preferredDisplayModeId = 0
  if (enabled && info != null) {
    // With RATE_SLACK 1, a 59.5 Hz fastest mode is kept against a 60 Hz current mode, but a 58 Hz
    // one is not.
    info.fastest?.let { if (it.hz >= info.current.hz - RATE_SLACK) attrs.preferredDisplayModeId = it.id }
  }
  window.attributes = attrs
}

/** Current + supported modes of the display this activity is on, or null
 * when the display or its current mode can't be obtained. */
fun Activity.displayInfo(): DisplayInfo? {
  // A failing display lookup yields null instead of throwing.
  val display = runCatching { currentDisplay() }.getOrNull() ?: return null
  val current = display.mode?.toMode() ?: return null
  // A missing supported-mode list becomes empty rather than aborting.
  val supported = display.supportedModes?.map { it.toMode() } ?: emptyList()
  return DisplayInfo(current, supported)
}

private fun Display.Mode.toMode() = DisplayMode(
  modeId,
  physicalWidth,
  physicalHeight,
  refreshRate,
)

/**
 * The window's display. `Activity.getDisplay` is API 30; `windowManager.
 * defaultDisplay` is its deprecated equivalent for older versions.
 */
private fun Activity.currentDisplay(): Display? =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else @Suppress("DEPRECATION") windowManager?.defaultDisplay

private const val RATE_SLACK = 1f
