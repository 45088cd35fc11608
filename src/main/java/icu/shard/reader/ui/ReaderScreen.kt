/*
 * Lays out the reading screen from a ReaderUiState and Settings, and sends every user action back
 * through callbacks. The only state it keeps is the speed overlay's visibility and the selection
 * layout. Top to bottom it draws an optional status header, then a weighted area that carries the
 * reader gestures and shows either the selection view or the current word, then the progress
 * slider or a spacer. The volume menu is layered over everything. Whether a selection is given
 * decides most branches: it hides the header and slider and swaps the word display for the
 * selection text.
 */
package icu.shard.reader.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icu.shard.reader.R
import icu.shard.reader.rsvp.Chunk
import icu.shard.reader.rsvp.Neighbors
import icu.shard.reader.rsvp.ReaderUiState
import icu.shard.reader.settings.AdvanceMode
import icu.shard.reader.settings.Settings
import icu.shard.reader.ui.theme.orpColor
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Palabras de contexto a cada lado de la palabra actual en "contexto lateral". */
private const val CONTEXT_WORDS = 4

/** Tiempo que el indicador de velocidad flota sobre la lectura tras cambiarla. */
private const val SPEED_OVERLAY_MS = 900L

/**
 * Pantalla de lectura: cabecera informativa acorde con la configuración, área de
 * lectura o de selección con sus gestos y ayudas, barra de progreso y menú.
 */
@Composable
fun ReaderScreen(
    state: ReaderUiState,
    settings: Settings,
    showingDark: Boolean,
    selection: SelectionUi?,
    menuItems: List<ReaderMenuItem>?,
    menuIndex: Int,
    onMenuChoose: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeek: (Int) -> Unit,
    onNudgeWpm: (Int) -> Unit,
    onZoomFont: (Float) -> Unit,
    onEnterSelection: () -> Unit,
    onStepWords: (Int) -> Unit,
    onMoveToOffset: (Int) -> Unit,
    onBackToReader: () -> Unit,
    onToggleTheme: () -> Unit,
    onOpenSettings: () -> Unit,
    onHoldStart: () -> Unit = {},
    onHoldEnd: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The flag follows playback: pausing, or turning the setting off, lets the screen sleep again.
    KeepScreenOn(state.isPlaying && settings.keepScreenOn)
    // The theme's onSurfaceVariant, shared by icons, header text and hints.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Márgenes laterales que esquivan los recortes de la pantalla.
    val cutout = rememberCutoutBounds()
    // Manual mode hides the pause icon, enables the hold hint below, and is passed on to the
    // gestures.
    val manualMode = settings.advanceMode == AdvanceMode.MANUAL
    val selecting = selection != null
    // Color de la letra de foco.
    val focusColor = orpColor(settings.orpColor, showingDark)

    // One remembered instance is passed to SelectionView and also read by the line-jump callback,
    // so both work with the same object.
    val selectionLayout = rememberSelectionLayout()
    // Counts speed nudges; only its changes matter, because it is the effect key below.
    var speedNudges by remember { mutableIntStateOf(0) }
    var showSpeed by remember { mutableStateOf(false) }
    // Keyed on a counter rather than a flag, so each nudge restarts the effect and cancels the
    // pending delay. The overlay stays up until SPEED_OVERLAY_MS after the last nudge. A value of
    // 0 means no nudge yet, so nothing shows on first composition.
    LaunchedEffect(speedNudges) {
        if (speedNudges == 0) return@LaunchedEffect
        showSpeed = true
        delay(SPEED_OVERLAY_MS)
        showSpeed = false
    }
    // Drives both the overlay's fade and the hint's visibility below, so the hint returns only
    // once the fade has finished.
    val speedAlpha by animateFloatAsState(if (showSpeed) 1f else 0f, label = "velocidad")
    // La línea de estado desaparece si no hay nada que mostrar (todo desactivado y
    // sin botones) o durante la selección, para no dejar un hueco vacío.
    val showHeader = !selecting &&
        (settings.showPosition || settings.showRemaining || settings.showSpeed ||
            settings.showThemeButton || settings.showSettingsButton)

    Box(modifier.fillMaxSize()) {
        // Cutout insets plus 18 dp on each side keep content clear of the display cutouts; top and
        // bottom get a fixed 6 dp.
        Column(
            Modifier.fillMaxSize().padding(
                start = cutout.left + 18.dp,
                top = 6.dp,
                end = cutout.right + 18.dp,
                bottom = 6.dp,
            ),
        ) {
            // ── Cabecera informativa (acorde con la configuración) ──
            if (showHeader) {
                // Items run left to right in a fixed order: pause icon, position, remaining time,
                // speed, then the buttons.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pause icon appears only in automatic mode. Manual mode is paused
                    // whenever no hold is active, so the icon would always show.
                    if (!state.isPlaying && !manualMode) {
                        Icon(
                            painterResource(R.drawable.ic_pause),
                            contentDescription = "En pausa",
                            modifier = Modifier.size(14.dp),
                            tint = muted,
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // Each trailing spacer belongs to its item, so a hidden indicator leaves no
                    // gap.
                    if (settings.showPosition) {
                        // index is zero-based; the word at index 0 is shown as "1 / total".
                        Text("${state.index + 1} / ${state.total}", color = muted, fontSize = 13.sp)
                        Spacer(Modifier.width(12.dp))
                    }
                    if (settings.showRemaining) {
                        Text(remainingLabel(state), color = muted, fontSize = 13.sp)
                        Spacer(Modifier.width(12.dp))
                    }
                    if (settings.showSpeed) {
                        // Speed uses the primary color and semibold weight, unlike the muted
                        // position and remaining time.
                        Text(
                            "${state.wpm} wpm",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp,
                        )
                    }
                    // The weighted spacer takes the leftover width, pushing the theme and settings
                    // buttons to the right end.
                    Spacer(Modifier.weight(1f))
                    if (settings.showThemeButton) {
                        // The icon shows the mode a tap switches to: the light-mode icon while
                        // dark is showing, and the reverse.
                        IconButton(onClick = onToggleTheme) {
                            Icon(
                                painterResource(if (showingDark) R.drawable.ic_light_mode else R.drawable.ic_dark_mode),
                                contentDescription = if (showingDark) "Modo claro" else "Modo oscuro",
                                tint = muted,
                            )
                        }
                    }
                    if (settings.showSettingsButton) {
                        IconButton(onClick = onOpenSettings) {
                            Icon(painterResource(R.drawable.ic_settings), contentDescription = "Ajustes", tint = muted)
                        }
                    }
                }
            }

            // ── Área de lectura / selección (con gestos y ayudas) ──
            val readerGestures = Modifier.fillMaxWidth().weight(1f).heightIn(min = 100.dp).readerGestures(
                selecting,
                onTogglePlay,
                onBackToReader,
                onEnterSelection,
                onStepWords,
                { lines ->
                    // Salto de línea en la selección: mueve el foco al desplazamiento resultante.
                    if (selection != null) {
                        // If lineJump returns null, the focus does not move.
                        selectionLayout.lineJump(selection.wordStart, lines, selection.text)
                            ?.let { onMoveToOffset(it) }
                    }
                },
                { delta ->
                    onNudgeWpm(delta)
                    // Increments even when the speed does not change, so repeated nudges still
                    // restart the overlay timer.
                    speedNudges = speedNudges + 1
                },
                onZoomFont,
                menuItems == null,
                settings.selectionUpIsPreviousLine,
                manualMode,
                onHoldStart,
                onHoldEnd,
            )

            // The gesture modifier is on this Box, so swipes and taps register over the word, the
            // selection text, the hints and the speed overlay alike.
            Box(readerGestures) {
                // A non-null selection switches the area to the selection view, fed straight from
                // SelectionUi's text and wordStart.
                if (selection != null) {
                    SelectionView(
                        selection.text,
                        selection.wordStart,
                        settings.fontScale,
                        settings.showGuides,
                        focusColor,
                        selectionLayout,
                    )
                    // Unlike the manual-mode hint, this one ignores speedAlpha.
                    if (settings.showHints) {
                        Text(
                            "desliza para moverte · toca para volver a leer",
                            modifier = Modifier.align(Alignment.BottomCenter),
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    // No side context during the countdown; only the number is shown.
                    val neighbors = if (settings.sideContext && state.countdown == null) {
                        // The state supplies the surrounding words for CONTEXT_WORDS = 4;
                        // WordDisplay receives them as before and after.
                        state.neighbors(CONTEXT_WORDS)
                    } else {
                        Neighbors.NONE
                    }
                    // During the countdown, its number replaces the current word and is drawn at
                    // 1.5 times the font scale.
                    val chunk = state.countdown?.let { Chunk(it.toString(), 0, 1f) } ?: state.current
                    // A countdown of 3 becomes a chunk with text "3", and with fontScale 1.0 it is
                    // drawn at 1.5. Neighbors are NONE then, so the number is shown alone.
                    WordDisplay(
                        chunk,
                        Modifier.fillMaxSize(),
                        settings.focusRatio,
                        if (state.countdown != null) settings.fontScale * 1.5f else settings.fontScale,
                        settings.showGuides,
                        focusColor,
                        neighbors.before,
                        neighbors.after,
                    )
                    // Pista del modo manual: en pausa y mientras no se muestra el indicador de velocidad.
                    if (manualMode && !state.isPlaying && settings.showHints && speedAlpha <= 0.01f) {
                        Text(
                            "mantén el dedo apoyado para avanzar · desliza para ubicarte",
                            modifier = Modifier.align(Alignment.BottomCenter),
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Indicador de velocidad al frente: grande, solo visible mientras se
                // sube o baja la velocidad, para que el efecto sea evidente.
                if (speedAlpha > 0.01f) {
                    Column(
                        Modifier.align(Alignment.BottomCenter).graphicsLayer { alpha = speedAlpha },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            state.wpm.toString(),
                            color = focusColor ?: MaterialTheme.colorScheme.primary,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("palabras por minuto", color = muted, fontSize = 12.sp)
                    }
                }
            }

            // ── Barra de progreso (omitida en selección y si está desactivada) ──
            if (!selecting && settings.showProgressBar && state.total > 1) {
                Slider(
                    value = state.index.toFloat(),
                    onValueChange = { target -> onSeek(target.roundToInt()) },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..(state.total - 1).toFloat(),
                )
            } else if (!selecting) {
                // Reserves 24 dp below the reading area when the slider is off. During selection
                // neither the slider nor the spacer is drawn.
                Spacer(Modifier.height(24.dp))
            }
        }

        // Drawn after the Column inside the outer Box, so the menu sits above the reading area.
        if (menuItems != null) {
            // Because it fills the outer Box, the menu also covers the header and the slider.
            ReaderMenu(menuItems, menuIndex, onMenuChoose)
        }
    }
}

/**
 * Etiqueta del tiempo restante: minutos cuando ya hay 1 min o más
 * («~49 min»), segundos por debajo.
 */
private fun remainingLabel(state: ReaderUiState): String {
    // A remainder of zero falls in the seconds branch and gives "~0 s".
    val minutes = state.remainingMinutes
    // Example: 48.6 min gives "~49 min", and 0.5 min gives "~30 s". Just below one minute, 0.995
    // min rounds to "~60 s".
    return if (minutes >= 1f) "~${minutes.roundToInt()} min" else "~${(minutes * 60).roundToInt()} s"
}

/**
 * Mantiene la pantalla encendida mientras [enabled] sea cierto. Agrega/quita la
 * flag de la ventana y la limpia al salir de la composición.
 */
@Composable
private fun KeepScreenOn(enabled: Boolean) {
    // The current context is captured here and cast to Activity inside the effect to reach its
    // window.
    val context = LocalContext.current
    // Keyed on enabled: when it changes, the previous onDispose clears the flag before the new
    // branch runs. When the screen leaves composition, the flag is always cleared.
    DisposableEffect(enabled) {
        // If the context is not an Activity, window is null and the flag is never touched.
        val window = (context as? Activity)?.window
        if (enabled) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}
