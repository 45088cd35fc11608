package icu.shard.reader.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

private val OVERVIEW_BASE_SIZE = 17.sp
private val OrpRed = Color(0xFFFF4A3D)

// The current word is pinned to this fraction down the viewport while scrolling.
private const val CURRENT_WORD_ANCHOR = 0.62f

@Composable
fun OverviewScreen(
    text: String,
    currentWordStart: Int,
    textScale: Float,
    startInset: Dp,
    onZoom: (Float) -> Unit,
    onPickWord: (Int) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    var viewportH by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current

    // Annotate the current word with the ORP color and a highlight color.
    val annotated = remember(text, currentWordStart) {
        annotateCurrentWord(text, currentWordStart, OrpRed, Color(0xFFF2F4F8))
    }

    // Scroll so the current word's line sits at CURRENT_WORD_ANCHOR of the
    // viewport height.
    LaunchedEffect(layout, viewportH, currentWordStart) {
        val lc = layout ?: return@LaunchedEffect
        // The empty check must come first, because coerceIn(0, -1) would throw.
        if (viewportH == 0 || text.isEmpty()) return@LaunchedEffect
        // Clamping keeps an out-of-range word start on a real character of the text.
        val offset = currentWordStart.coerceIn(0, text.length - 1)
        val line = lc.getLineForOffset(offset)
        val lineTop = lc.getLineTop(line)
        val target = lineTop - viewportH * CURRENT_WORD_ANCHOR
        // Negative targets and targets past the end are clamped to the valid scroll range.
        scrollState.scrollTo(target.toInt().coerceIn(0, scrollState.maxValue))
    }

    // Pixel heights are truncated to Int before conversion, e.g. a 1000px viewport at density 2.5
    // gives 620px, or 248dp.
    val topDp = with(density) { (viewportH * CURRENT_WORD_ANCHOR).toInt().toDp() }
    val bottomDp = with(density) { (viewportH * (1f - CURRENT_WORD_ANCHOR)).toInt().toDp() }

    val textSize = OVERVIEW_BASE_SIZE * textScale
    // At scale 1, 17sp text gets 26.35sp lines.
    val lineHeight = textSize * 1.55f

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { viewportH = it.height }
            .multiTouchOverviewGestures(onZoom, onExit)
            .verticalScroll(scrollState)
            .padding(start = startInset + 18.dp, end = 18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            // Top spacer lets the first line also sit at the anchor.
            Spacer(modifier = Modifier.height(topDp))
            Text(
                text = annotated,
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(text) {
                        detectTapGestures(onLongPress = { offset ->
                            val lc = layout ?: return@detectTapGestures
                            onPickWord(lc.getOffsetForPosition(offset))
                        })
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = textSize,
                lineHeight = lineHeight,
                onTextLayout = { layout = it }
            )
            // Bottom spacer so the last word can also rise to the anchor.
            Spacer(modifier = Modifier.height(bottomDp))
        }
    }
}

/**
 * Two-finger pinch zooms via [onZoom]; two-finger events are consumed, single-finger
 * drags are left to the surrounding verticalScroll. [onExit] fires when all fingers
 * lift after a two-finger touch that did not zoom and moved no more than the slop.
 */
private fun Modifier.multiTouchOverviewGestures(
    onZoom: (Float) -> Unit,
    onExit: () -> Unit,
): Modifier = this.then(
    Modifier.pointerInput(Unit) {
        val panSlopPx = 40.dp.toPx()

        awaitEachGesture {
            // The down is accepted even if an inner handler already consumed it, so every gesture
            // is still tracked here.
            awaitFirstDown(requireUnconsumed = false)
            var twoFingerPanned = false
            var pinched = false
            var panDist = 0f

            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                // The gesture ends once no pointer is pressed, which is the only point where exit
                // is decided.
                if (pressed.isEmpty()) break

                if (pressed.size >= 2) {
                    event.changes.forEach { it.consume() }
                    val zoom = event.calculateZoom()
                    // Zoom ratios within 0.5% of 1 are treated as jitter and counted toward pan
                    // travel rather than as a pinch.
                    if (zoom != 1f && zoom > 0f && abs(zoom - 1f) > 0.005f) {
                        pinched = true
                        onZoom(zoom)
                    } else {
                        val pos = event.changes.firstOrNull()?.positionChangeIgnoreConsumed()
                        // Only the first change's movement is measured, as |dx| + |dy| per frame,
                        // whether or not it was consumed above.
                        panDist += abs(pos?.y ?: 0f) + abs(pos?.x ?: 0f)
                        twoFingerPanned = true
                    }
                }
            }

            // Exit needs a two-finger touch with no pinch and a summed first-pointer travel of at
            // most 40dp (80px at density 2); a frame that zoomed anywhere in the gesture cancels
            // it.
            if (twoFingerPanned && !pinched && panDist <= panSlopPx) {
                onExit()
            }
        }
    }
)
