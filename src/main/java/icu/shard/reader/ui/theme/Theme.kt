/*
 * Picks a dark or light Material 3 color scheme from a ThemeMode, applies it to the composable
 * content and tints the system bars to match. isDark turns the mode into a boolean, which both
 * selects the scheme in ShardReaderTheme and is the dark flag orpColor expects. The two schemes'
 * secondary colors equal the NARANJA colors in orpColor.
 */
package icu.shard.reader.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import icu.shard.reader.settings.OrpColor
import icu.shard.reader.settings.ThemeMode

/**
 * ShardBlue is the dark scheme's primary, and ShardBlueDim is its primaryContainer.
 */
val ShardBlue = Color(0xFF3E87C0)
val ShardBlueDim = Color(0xFF2A5F8A)

// Esquema oscuro con fondo negro puro.
private val ShardDarkColors: ColorScheme = darkColorScheme(
    primary = ShardBlue,
    onPrimary = Color(0xFF06121C),
    primaryContainer = ShardBlueDim,
    onPrimaryContainer = Color(0xFFE6EAF0),

    secondary = Color(0xFFFF6B4A),       // highlight ORP / acento cálido naranja
    onSecondary = Color(0xFF1A0800),

    background = Color(0xFF000000),     // negro puro
    onBackground = Color(0xFFE6EAF0),

    surface = Color(0xFF0A0A0C),
    onSurface = Color(0xFFE6EAF0),
    surfaceVariant = Color(0xFF121316),
    onSurfaceVariant = Color(0xFF8B96A5),

    outline = Color(0xFF2A2D33),
)

/**
 * Its secondary equals orpColor's NARANJA light value, just as the dark scheme's secondary equals
 * the NARANJA dark value.
 */
private val ShardLightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF2A6EA6),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD3E4F3),
    onPrimaryContainer = Color(0xFF0A2135),

    secondary = Color(0xFFD03A16),
    onSecondary = Color(0xFFFFFFFF),

    background = Color(0xFFFBFAF7),
    onBackground = Color(0xFF14181F),

    surface = Color(0xFFF2F1EC),
    onSurface = Color(0xFF14181F),
    surfaceVariant = Color(0xFFE6E4DD),
    onSurfaceVariant = Color(0xFF5A6472),

    outline = Color(0xFFBFC4CC),
)

/**
 * Resuelve el color del highlight ORP a partir de la elección del usuario y
 * el modo de tema. Devuelve `null` para OrpColor.NINGUNO (sin ORP).
 *
 * Cada color tiene dos variantes según el fondo:
 * - dark: tonos vivos para fondos oscuros
 * - light: tonos más profundos para fondos claros
 */
fun orpColor(choice: OrpColor, dark: Boolean): Color? = when (choice) {
    // Null means no highlight, so callers must handle a missing color.
    OrpColor.NINGUNO -> null
    OrpColor.NARANJA -> if (dark) Color(0xFFFF6B4A) else Color(0xFFD03A16)
    OrpColor.ROJO -> if (dark) Color(0xFFFF4A45) else Color(0xFFC1121F)
    OrpColor.AMBAR -> if (dark) Color(0xFFFFB020) else Color(0xFF9A6100)
    OrpColor.VERDE -> if (dark) Color(0xFF3ED47F) else Color(0xFF147A43)
    OrpColor.CIAN -> if (dark) Color(0xFF3FC1E0) else Color(0xFF00697F)
    OrpColor.VIOLETA -> if (dark) Color(0xFFB18AFF) else Color(0xFF6A35C4)
    OrpColor.ROSA -> if (dark) Color(0xFFFF77AC) else Color(0xFFB6155F)
}

/**
 * Composable because SYSTEM calls isSystemInDarkTheme, which reads the device configuration during
 * composition.
 */
@Composable
fun isDark(mode: ThemeMode): Boolean =
    when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

@Composable
fun ShardReaderTheme(
    mode: ThemeMode = ThemeMode.DARK,
    content: @Composable () -> Unit,
) {
    // With no mode passed, the default DARK selects the black-background scheme.
    val dark = isDark(mode)
    val colors = if (dark) ShardDarkColors else ShardLightColors
    val view = LocalView.current
    // Skipped in editor previews, where there is no real Activity window to tint.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow the scheme
        // whenever the mode changes.
        SideEffect {
            // If the context is not itself an Activity, the cast yields null and the bars stay as
            // they were.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = colors.background.toArgb()
                window.navigationBarColor = colors.background.toArgb()
                val controller = WindowCompat.getInsetsController(window, view)
                // Light-appearance bars draw dark icons, which is needed on the light scheme's
                // pale background.
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
        }
    }
    MaterialTheme(colorScheme = colors, content = content)
}
