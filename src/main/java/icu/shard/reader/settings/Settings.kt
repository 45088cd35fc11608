package icu.shard.reader.settings

internal const val PREFS = "shard_reader_settings"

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

/**
 * All user-tunable reader settings.
 *
 * The show* flags control which HUD elements are visible.
 */
data class Settings(
    val themeMode: ThemeMode = ThemeMode.DARK,
    val orientation: Orientation = Orientation.LANDSCAPE,
    val advanceMode: AdvanceMode = AdvanceMode.MANUAL,
    /** Multiplier on top of the base target font size. */
    val fontScale: Float = 1f,
    /** Horizontal position of the ORP focal column, as a fraction of width. */
    val focusRatio: Float = 0.38f,
    /** Words advanced per horizontal swipe. */
    val swipeWords: Int = 1,
    /** Whether swipe-up rewinds to the previous line. */
    val selectionUpIsPreviousLine: Boolean = true,
    /** Countdown in seconds; 0 = disabled. */
    val countdownSeconds: Int = 3,
    /** Linger briefly after a swipe or tap selection before resuming. */
    val pauseOnJump: Boolean = true,
    val showGuides: Boolean = true,
    val keepScreenOn: Boolean = true,
    /** Request the device's highest display refresh rate while reading. */
    val highRefreshRate: Boolean = true,
    val sideContext: Boolean = true,
    val orpColor: OrpColor = OrpColor.NARANJA,
    // HUD elements; hiding one of these only removes it from the HUD.
    val showPosition: Boolean = true,
    val showRemaining: Boolean = true,
    val showSpeed: Boolean = true,
    val showProgressBar: Boolean = true,
    val showThemeButton: Boolean = true,
    val showSettingsButton: Boolean = true,
    /** The corner tips. */
    val showHints: Boolean = true,
    /** Whether volume-up/down opens the menu at all (off = native volume). */
    val volumeMenu: Boolean = true,
) {
    /** True when nothing but the word is visible — fully immersive reading. */
    val isMinimal get() = !showPosition && !showRemaining && !showSpeed &&
        !showProgressBar && !showThemeButton && !showSettingsButton &&
        !showGuides && !showHints
}
