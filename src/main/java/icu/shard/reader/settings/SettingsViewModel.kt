/*
 * Keeps the reader's settings as a StateFlow backed by private SharedPreferences, which are read
 * once when the view model is built. Every setter goes through update, which transforms the
 * current Settings snapshot, publishes it to collectors and then rewrites every preference key
 * from it. Enums are stored by name, and numeric values are clamped both on load and in their
 * setters, so out-of-range stored or passed numbers are pulled into their bounds. Composite
 * operations such as the minimal layout and reset are also single updates, so collectors see one
 * new snapshot rather than a series of them.
 */
package icu.shard.reader.settings

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * This must stay declared above _state. Property initializers run in order, and load() reads
     * prefs, so moving it below would make load() read an uninitialized field.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE)

    /**
     * The flow is seeded synchronously from disk at construction, so the first value collectors
     * see is already the persisted one.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<Settings> = _state.asStateFlow()

    /**
     * Each enum is read by its stored name. A missing key falls back to the default name, and an
     * unknown name makes valueOf throw, which runCatching turns into the same default. Numbers are
     * clamped, so a stored swipeWords above SWIPE_WORDS_MAX loads as SWIPE_WORDS_MAX.
     */
    private fun load(): Settings = Settings(
        themeMode = runCatching { ThemeMode.valueOf(prefs.getString("themeMode", null) ?: "DARK") }.getOrDefault(ThemeMode.DARK),
        orientation = runCatching { Orientation.valueOf(prefs.getString("orientation", null) ?: "LANDSCAPE") }.getOrDefault(Orientation.LANDSCAPE),
        advanceMode = runCatching { AdvanceMode.valueOf(prefs.getString("advanceMode", null) ?: "MANUAL") }.getOrDefault(AdvanceMode.MANUAL),
        fontScale = prefs.getFloat("fontScale", 1.0f).coerceIn(FONT_SCALE_MIN, FONT_SCALE_MAX),
        focusRatio = prefs.getFloat("focusRatio", 0.38f).coerceIn(FOCUS_RATIO_MIN, FOCUS_RATIO_MAX),
        swipeWords = prefs.getInt("swipeWords", 1).coerceIn(SWIPE_WORDS_MIN, SWIPE_WORDS_MAX),
        selectionUpIsPreviousLine = prefs.getBoolean("selectionUpIsPreviousLine", true),
        countdownSeconds = prefs.getInt("countdownSeconds", 3).coerceIn(0, COUNTDOWN_MAX),
        pauseOnJump = prefs.getBoolean("pauseOnJump", true),
        showGuides = prefs.getBoolean("showGuides", true),
        keepScreenOn = prefs.getBoolean("keepScreenOn", true),
        highRefreshRate = prefs.getBoolean("highRefreshRate", true),
        sideContext = prefs.getBoolean("sideContext", true),
        orpColor = runCatching { OrpColor.valueOf(prefs.getString("orpColor", null) ?: "NARANJA") }.getOrDefault(OrpColor.NARANJA),
        showPosition = prefs.getBoolean("showPosition", true),
        showRemaining = prefs.getBoolean("showRemaining", true),
        showSpeed = prefs.getBoolean("showSpeed", true),
        showProgressBar = prefs.getBoolean("showProgressBar", true),
        showThemeButton = prefs.getBoolean("showThemeButton", true),
        showSettingsButton = prefs.getBoolean("showSettingsButton", true),
        showHints = prefs.getBoolean("showHints", true),
        volumeMenu = prefs.getBoolean("volumeMenu", true)
    )

    /**
     * Applies block to the current snapshot and publishes the result. It then writes every field,
     * not only the changed one, so the stored keys always match the last published Settings.
     * apply() updates the in-memory preferences at once and writes to disk in the background. The
     * keys here must match the ones read in load.
     */
    private fun update(block: (Settings) -> Settings) {
        val updated = block(_state.value)
        _state.value = updated
        prefs.edit()
            .putString("themeMode", updated.themeMode.name)
            .putString("orientation", updated.orientation.name)
            .putString("advanceMode", updated.advanceMode.name)
            .putFloat("fontScale", updated.fontScale)
            .putFloat("focusRatio", updated.focusRatio)
            .putInt("swipeWords", updated.swipeWords)
            .putBoolean("selectionUpIsPreviousLine", updated.selectionUpIsPreviousLine)
            .putInt("countdownSeconds", updated.countdownSeconds)
            .putBoolean("pauseOnJump", updated.pauseOnJump)
            .putBoolean("showGuides", updated.showGuides)
            .putBoolean("keepScreenOn", updated.keepScreenOn)
            .putBoolean("highRefreshRate", updated.highRefreshRate)
            .putBoolean("sideContext", updated.sideContext)
            .putString("orpColor", updated.orpColor.name)
            .putBoolean("showPosition", updated.showPosition)
            .putBoolean("showRemaining", updated.showRemaining)
            .putBoolean("showSpeed", updated.showSpeed)
            .putBoolean("showProgressBar", updated.showProgressBar)
            .putBoolean("showThemeButton", updated.showThemeButton)
            .putBoolean("showSettingsButton", updated.showSettingsButton)
            .putBoolean("showHints", updated.showHints)
            .putBoolean("volumeMenu", updated.volumeMenu)
            .apply()
    }

    fun setThemeMode(mode: ThemeMode) = update { it.copy(themeMode = mode) }
    /**
     * showingDark describes what is on screen now, so the result is its opposite; SYSTEM is never
     * chosen here.
     */
    fun toggleTheme(showingDark: Boolean) = setThemeMode(if (showingDark) ThemeMode.LIGHT else ThemeMode.DARK)
    fun setFontScale(scale: Float) = update { it.copy(fontScale = scale.coerceIn(FONT_SCALE_MIN, FONT_SCALE_MAX)) }
    /**
     * Multiplies the current scale and lets setFontScale clamp it. For example, 1.0 times 1.25
     * gives 1.25, and repeated growth stops at FONT_SCALE_MAX.
     */
    fun scaleFontBy(factor: Float) = setFontScale(_state.value.fontScale * factor)
    fun setFocusRatio(ratio: Float) = update { it.copy(focusRatio = ratio.coerceIn(FOCUS_RATIO_MIN, FOCUS_RATIO_MAX)) }
    fun setOrientation(orientation: Orientation) = update { it.copy(orientation = orientation) }
    fun setAdvanceMode(mode: AdvanceMode) = update { it.copy(advanceMode = mode) }
    fun setSwipeWords(words: Int) = update { it.copy(swipeWords = words.coerceIn(SWIPE_WORDS_MIN, SWIPE_WORDS_MAX)) }
    fun setSelectionUpIsPreviousLine(up: Boolean) = update { it.copy(selectionUpIsPreviousLine = up) }
    fun setCountdownSeconds(seconds: Int) = update { it.copy(countdownSeconds = seconds.coerceIn(0, COUNTDOWN_MAX)) }
    fun setPauseOnJump(enabled: Boolean) = update { it.copy(pauseOnJump = enabled) }
    fun setShowGuides(enabled: Boolean) = update { it.copy(showGuides = enabled) }
    fun setKeepScreenOn(enabled: Boolean) = update { it.copy(keepScreenOn = enabled) }
    fun setHighRefreshRate(enabled: Boolean) = update { it.copy(highRefreshRate = enabled) }
    fun setSideContext(enabled: Boolean) = update { it.copy(sideContext = enabled) }
    fun setOrpColor(color: OrpColor) = update { it.copy(orpColor = color) }
    fun setShowPosition(enabled: Boolean) = update { it.copy(showPosition = enabled) }
    fun setShowRemaining(enabled: Boolean) = update { it.copy(showRemaining = enabled) }
    fun setShowSpeed(enabled: Boolean) = update { it.copy(showSpeed = enabled) }
    fun setShowProgressBar(enabled: Boolean) = update { it.copy(showProgressBar = enabled) }
    fun setShowThemeButton(enabled: Boolean) = update { it.copy(showThemeButton = enabled) }
    fun setShowSettingsButton(enabled: Boolean) = update { it.copy(showSettingsButton = enabled) }
    fun setShowHints(enabled: Boolean) = update { it.copy(showHints = enabled) }
    fun setVolumeMenu(enabled: Boolean) = update { it.copy(volumeMenu = enabled) }

    /**
     * Turns the listed overlay elements off together, or back on when minimal is false. volumeMenu
     * is forced on when going minimal and otherwise left as it is. Settings such as keepScreenOn
     * or sideContext are not touched.
     */
    fun setMinimal(minimal: Boolean) = update {
        it.copy(
            showGuides = !minimal,
            showPosition = !minimal,
            showRemaining = !minimal,
            showSpeed = !minimal,
            showProgressBar = !minimal,
            showThemeButton = !minimal,
            showSettingsButton = !minimal,
            showHints = !minimal,
            volumeMenu = if (minimal) true else it.volumeMenu
        )
    }

    /**
     * Replaces everything with the Settings constructor defaults except themeMode, which carries
     * over from the current snapshot.
     */
    fun resetToDefaults() = update { Settings(themeMode = it.themeMode) }

    /**
     * Returns JUMP_PAUSE_MS only when pauseOnJump is on and the advance mode is not MANUAL. For
     * example, MANUAL with pauseOnJump true yields 0.
     */
    fun jumpPauseMs(): Long = if (_state.value.pauseOnJump && _state.value.advanceMode != AdvanceMode.MANUAL) JUMP_PAUSE_MS else 0L
}
