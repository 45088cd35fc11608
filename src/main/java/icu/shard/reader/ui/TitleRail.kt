/*
 * Reads the display cutout from the root window insets and lays out a narrow vertical branding
 * rail that adapts to it. rememberCutoutBounds converts the cutout's pixel rectangles and side
 * insets into dp values held in Compose state, refreshed on every global layout pass. It produces
 * the same CutoutBounds type that TitleRail takes as its cutout parameter. When cutout.present
 * holds, the rail splits the word pair so READER starts below the cutout's bottom edge; otherwise
 * both words stack together at the top. Theme and settings buttons stay pinned to the bottom in
 * both cases.
 */
package icu.shard.reader.ui

import android.view.ViewTreeObserver
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import icu.shard.reader.R

/**
 * Gap kept between the cutout's bottom edge and the READER word.
 */
private val CUTOUT_MARGIN = 10.dp

@Composable
fun rememberCutoutBounds(): CutoutBounds {
    val view = LocalView.current
    val density = LocalDensity.current
    // Held in remembered state so each assignment in report() recomposes callers that read the
    // returned value; it holds CutoutBounds() until the first report.
    val bounds = remember { mutableStateOf(CutoutBounds()) }

    // Keyed on the view, so a different host view removes the old listener and registers a new
    // one.
    DisposableEffect(view) {
        fun report() {
            val insets = ViewCompat.getRootWindowInsets(view)
            val cutout = insets?.displayCutout
            val rects = cutout?.boundingRects ?: emptyList()

            // Left and right come from the cutout inset sides rather than the rects, so they give
            // the horizontal space the cutout reserves on each edge.
            val sides = insets?.getInsets(WindowInsetsCompat.Type.displayCutout())

            with(density) {
                // Top is the smallest top of all the rects and bottom is the largest bottom,
                // giving one vertical span that covers every cutout. For example, rects spanning
                // 0–80 px and 10–90 px give 0 to 90 px, which is 0 to 36 dp at density 2.5. With
                // no insets or no rects, both values are 0.
                val top = (rects.minOfOrNull { it.top } ?: 0).toDp()
                val bottom = (rects.maxOfOrNull { it.bottom } ?: 0).toDp()
                val left = (sides?.left ?: 0).toDp()
                val right = (sides?.right ?: 0).toDp()

                bounds.value = CutoutBounds(top, bottom, left, right)
            }
        }

        // Re-measure whenever the layout changes, since insets may arrive late.
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { report() }
        view.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        // Called once right away so the bounds are set before any layout pass fires the listener.
        report()

        // Removing the listener on dispose stops it from writing into state of a composition that
        // has left.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    return bounds.value
}

@Composable
fun TitleRail(
    showingDark: Boolean,
    cutout: CutoutBounds,
    onToggleTheme: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        modifier = modifier
            .width(maxOf(38.dp, cutout.left + 8.dp))
            .fillMaxHeight(),
    ) {
        if (cutout.present) {
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(6.dp))
                Gem()
                Spacer(Modifier.height(6.dp))
                StackedWord("SHARD", boldIndex = 1)
            }
            // Pushed down by the cutout's bottom plus CUTOUT_MARGIN; for example, a bottom of 36
            // dp places READER at 46 dp.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = cutout.bottom + CUTOUT_MARGIN),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                StackedWord("READER", boldIndex = 2)
            }
        } else {
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(6.dp))
                Gem()
                Spacer(Modifier.height(6.dp))
                StackedWord("SHARD", boldIndex = 1)
                Spacer(Modifier.height(8.dp))
                StackedWord("READER", boldIndex = 2)
            }
        }

        Column(
            modifier = Modifier.align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IconButton(onClick = onToggleTheme, modifier = Modifier.size(34.dp)) {
                // The icon shows the theme a tap switches to, so the light-mode icon appears while
                // dark is showing.
                Icon(
                    painter = painterResource(if (showingDark) R.drawable.ic_light_mode else R.drawable.ic_dark_mode),
                    contentDescription = if (showingDark) "Modo claro" else "Modo oscuro",
                    modifier = Modifier.size(17.dp),
                    tint = muted,
                )
            }
            IconButton(onClick = onOpenSettings, modifier = Modifier.size(34.dp)) {
                Icon(
                    painter = painterResource(R.drawable.ic_settings),
                    contentDescription = "Ajustes",
                    modifier = Modifier.size(17.dp),
                    tint = muted,
                )
            }
            // Lifts the buttons slightly off the rail's bottom edge.
            Spacer(Modifier.height(4.dp))
        }
    }
}

@Composable
private fun Gem() {
    Image(
        painter = painterResource(R.drawable.ic_gem),
        contentDescription = "Reader",
        modifier = Modifier.size(24.dp),
    )
}

@Composable
private fun StackedWord(word: String, boldIndex: Int) {
    // The negative spacing draws the 13 sp letters 2 dp closer together, so the word reads as one
    // tight column.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy((-2).dp),
    ) {
        // Each character gets its own Text. Only the character at boldIndex is bold and in the
        // secondary color; for example, "SHARD" with index 1 highlights H. An index outside the
        // word leaves every letter at medium weight.
        word.forEachIndexed { i, c ->
            val weight = if (i == boldIndex) FontWeight.Bold else FontWeight.Medium
            val color = if (i == boldIndex)
                MaterialTheme.colorScheme.secondary
            else
                MaterialTheme.colorScheme.onSurfaceVariant
            Text(
                text = c.toString(),
                color = color,
                fontSize = 12.sp,
                fontWeight = weight,
                lineHeight = 13.sp,
            )
        }
    }
}
