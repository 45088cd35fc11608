package icu.shard.reader.settings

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
