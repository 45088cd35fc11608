@file:JvmName("SettingsKt")

package icu.shard.reader.settings

private const val PREFS = "shard_reader_settings"

/**
 * Ranges for the matching Settings fields; every default lies within them.
 */
const val FONT_SCALE_MIN = 0.6f
const val FONT_SCALE_MAX = 2.4f
const val FOCUS_RATIO_MIN = 0.20f
const val FOCUS_RATIO_MAX = 0.60f
const val SWIPE_WORDS_MIN = 1
const val SWIPE_WORDS_MAX = 10
const val COUNTDOWN_MAX = 5

/** Pause after a jump, in milliseconds. */
const val JUMP_PAUSE_MS = 1000L
