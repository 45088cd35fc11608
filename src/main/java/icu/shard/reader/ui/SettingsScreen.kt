/*
 * Renders the settings as a fixed back-button header above a scrolling column of choice rows,
 * sliders and switches. Each control is bound to one Settings field, or to the wpm value, and
 * reports changes through its own callback. Nothing is stored here: every control shows what it is
 * given, so a change appears only once the caller passes back updated settings. Three small
 * private helpers, Choice, Stepped and Toggle, give the rows a common layout, and Label heads each
 * group.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icu.shard.reader.R
import icu.shard.reader.rsvp.MAX_WPM
import icu.shard.reader.rsvp.MIN_WPM
import icu.shard.reader.rsvp.WPM_STEP
import icu.shard.reader.settings.AdvanceMode
import icu.shard.reader.settings.COUNTDOWN_MAX
import icu.shard.reader.settings.FOCUS_RATIO_MAX
import icu.shard.reader.settings.FOCUS_RATIO_MIN
import icu.shard.reader.settings.FONT_SCALE_MAX
import icu.shard.reader.settings.FONT_SCALE_MIN
import icu.shard.reader.settings.Orientation
import icu.shard.reader.settings.OrpColor
import icu.shard.reader.settings.SWIPE_WORDS_MAX
import icu.shard.reader.settings.SWIPE_WORDS_MIN
import icu.shard.reader.settings.Settings
import icu.shard.reader.settings.ThemeMode
import icu.shard.reader.ui.theme.orpColor
import kotlin.math.roundToInt

/** The settings: one control per setting, the reading speed and three actions, in a scrolling list. */
@Composable
fun SettingsScreen(
    settings: Settings,
    wpm: Int,
    showingDark: Boolean,
    onBack: () -> Unit,
    onThemeMode: (ThemeMode) -> Unit,
    onOrientation: (Orientation) -> Unit,
    onAdvanceMode: (AdvanceMode) -> Unit,
    onFontScale: (Float) -> Unit,
    onFocusRatio: (Float) -> Unit,
    onSwipeWords: (Int) -> Unit,
    onSelectionUpIsPreviousLine: (Boolean) -> Unit,
    onCountdownSeconds: (Int) -> Unit,
    onPauseOnJump: (Boolean) -> Unit,
    onShowGuides: (Boolean) -> Unit,
    onKeepScreenOn: (Boolean) -> Unit,
    onHighRefreshRate: (Boolean) -> Unit,
    onSideContext: (Boolean) -> Unit,
    onOrpColor: (OrpColor) -> Unit,
    onShowPosition: (Boolean) -> Unit,
    onShowRemaining: (Boolean) -> Unit,
    onShowSpeed: (Boolean) -> Unit,
    onShowProgressBar: (Boolean) -> Unit,
    onShowThemeButton: (Boolean) -> Unit,
    onShowSettingsButton: (Boolean) -> Unit,
    onShowHints: (Boolean) -> Unit,
    onVolumeMenu: (Boolean) -> Unit,
    onMinimal: (Boolean) -> Unit,
    onWpm: (Int) -> Unit,
    onResetDefaults: () -> Unit,
    onRestartText: () -> Unit,
    onClearHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val cutout = rememberCutoutBounds()
    // Side padding adds 18 dp to the cutout insets, as on the reading screen. There is no bottom
    // padding here because the scrolling list has its own.
    Column(modifier.fillMaxSize().padding(start = cutout.left + 18.dp, top = 8.dp, end = cutout.right + 18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.ic_back), contentDescription = "Volver", tint = muted)
            }
            Text("Ajustes", color = MaterialTheme.colorScheme.onBackground, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        }
        // Only this inner column scrolls, so the back button and the title stay in place.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 12.dp)) {
            Choice("Tema", listOf(ThemeMode.SYSTEM to "Sistema", ThemeMode.LIGHT to "Claro", ThemeMode.DARK to "Oscuro"), settings.themeMode, onThemeMode)
            Choice("Orientación", listOf(Orientation.LANDSCAPE to "Horizontal", Orientation.PORTRAIT to "Vertical", Orientation.AUTO to "Automática"), settings.orientation, onOrientation)
            Choice("Avance", listOf(AdvanceMode.AUTOMATIC to "Automático", AdvanceMode.MANUAL to "Manual (mantener el dedo)"), settings.advanceMode, onAdvanceMode)
            // Slider steps counts the stops between the two ends, so (MAX_WPM − MIN_WPM) /
            // WPM_STEP − 1 gives one stop per WPM_STEP. For a range of 100 to 300 with a step of
            // 50, that is 3 inner stops: 150, 200 and 250. roundToInt turns the snapped Float back
            // into an Int.
            Stepped("Velocidad de lectura", "$wpm wpm", wpm.toFloat(), MIN_WPM.toFloat()..MAX_WPM.toFloat(), (MAX_WPM - MIN_WPM) / WPM_STEP - 1) { onWpm(it.roundToInt()) }
            // 17 inner stops split the font range into 18 equal intervals. The label shows the
            // scale as a percentage, so 1.25 appears as 125%.
            Stepped("Tamaño de letra", "${(settings.fontScale * 100).roundToInt()}%", settings.fontScale, FONT_SCALE_MIN..FONT_SCALE_MAX, 17, onFontScale)
            // 7 inner stops give 8 equal intervals between the focus-ratio limits.
            Stepped("Posición del foco", "${(settings.focusRatio * 100).roundToInt()}%", settings.focusRatio, FOCUS_RATIO_MIN..FOCUS_RATIO_MAX, 7, onFocusRatio)
            // MAX − MIN − 1 inner stops leave one stop per whole word count; for 1 to 5 that is 3
            // stops, at 2, 3 and 4.
            Stepped("Palabras por deslizamiento", "${settings.swipeWords}", settings.swipeWords.toFloat(), SWIPE_WORDS_MIN.toFloat()..SWIPE_WORDS_MAX.toFloat(), SWIPE_WORDS_MAX - SWIPE_WORDS_MIN - 1) { onSwipeWords(it.roundToInt()) }
            // Zero seconds is labeled no, and COUNTDOWN_MAX − 1 inner stops put a stop on every
            // whole second from 0 up.
            Stepped("Cuenta atrás", if (settings.countdownSeconds == 0) "no" else "${settings.countdownSeconds} s", settings.countdownSeconds.toFloat(), 0f..COUNTDOWN_MAX.toFloat(), COUNTDOWN_MAX - 1) { onCountdownSeconds(it.roundToInt()) }
            Toggle("Deslizar hacia arriba lleva a la línea anterior", settings.selectionUpIsPreviousLine, onSelectionUpIsPreviousLine)
            Toggle("Pausa tras un salto", settings.pauseOnJump, onPauseOnJump)
            Toggle("Guías", settings.showGuides, onShowGuides)
            Toggle("Pantalla siempre encendida al leer", settings.keepScreenOn, onKeepScreenOn)
            Toggle("Frecuencia de refresco alta", settings.highRefreshRate, onHighRefreshRate)
            Toggle("Contexto lateral", settings.sideContext, onSideContext)
            Label("Color del foco")
            // FlowRow wraps the color buttons onto further lines when they don't fit the width.
            FlowRow {
                // Iterates every OrpColor entry, so each entry gets a button here.
                OrpColor.entries.forEach { color ->
                    val selected = color == settings.orpColor
                    TextButton(onClick = { onOrpColor(color) }) {
                        // Each name is drawn in its own focus color for the current light or dark
                        // mode, or in the muted color when orpColor gives null. The chosen entry
                        // is bold and underlined.
                        Text(
                            color.label,
                            color = orpColor(color, showingDark) ?: muted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            textDecoration = if (selected) TextDecoration.Underline else null,
                        )
                    }
                }
            }
            Label("Indicadores")
            Toggle("Posición", settings.showPosition, onShowPosition)
            Toggle("Tiempo restante", settings.showRemaining, onShowRemaining)
            Toggle("Velocidad", settings.showSpeed, onShowSpeed)
            Toggle("Barra de progreso", settings.showProgressBar, onShowProgressBar)
            Toggle("Botón de tema", settings.showThemeButton, onShowThemeButton)
            Toggle("Botón de ajustes", settings.showSettingsButton, onShowSettingsButton)
            Toggle("Ayudas", settings.showHints, onShowHints)
            Toggle("Menú con las teclas de volumen", settings.volumeMenu, onVolumeMenu)
            Toggle("Modo mínimo", settings.isMinimal, onMinimal)
            Label("Acciones")
            TextButton(onClick = onResetDefaults) { Text("Restablecer los ajustes", color = MaterialTheme.colorScheme.primary) }
            // The label lambda comes from SettingsScreenLabels, so the same instance is reused on
            // every composition.
            TextButton(onClick = onRestartText, content = SettingsScreenLabels.restartTextLabel)
            // MutedTextButtonContent(muted) returns content that is called here with the button's
            // RowScope as receiver.
            TextButton(onClick = onClearHistory) { MutedTextButtonContent(muted)(this) }
        }
    }
}

/**
 * Group heading in the primary color, with extra space above to set groups apart.
 */
@Composable
private fun Label(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Lays out a labeled row of tabs, one per option; the tab whose value equals selected is marked,
 * and a tap passes that tab's value to onSelect.
 */
@Composable
private fun <T> Choice(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Label(label)
    FlowRow {
        options.forEach { (value, text) -> ModeTab(text, value == selected) { onSelect(value) } }
    }
}

/**
 * The label sits on the left and the formatted value on the right, with the slider below. steps
 * goes straight to Slider, so callers must pass the count of inner stops.
 */
@Composable
private fun Stepped(
    label: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onChange: (Float) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp)
        Text(valueText, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    Slider(value = value, onValueChange = onChange, valueRange = range, steps = steps)
}

/**
 * The whole row is toggleable and the Switch gets a null onCheckedChange. A tap anywhere on the
 * row flips the value through one handler, and the switch only displays it.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}
