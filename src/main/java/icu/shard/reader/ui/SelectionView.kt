/*
 * Draws the selection text in a clipped, full-size box and scrolls it so the line holding the
 * current word sits at the viewport's vertical middle. Text reports its measured layout into the
 * SelectionLayout, whose observable layout field triggers recomposition. The shift is then
 * computed from that layout and the height from onSizeChanged, and written back to state.shiftY.
 * Until both are known, the text draws invisibly with zero shift.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * remember keeps one SelectionLayout across recompositions, so layout and shiftY persist between
 * frames.
 */
@Composable
fun rememberSelectionLayout(): SelectionLayout = remember { SelectionLayout() }

@Composable
fun SelectionView(
  text: String,
  wordStart: Int,
  textScale: Float,
  underlineWord: Boolean,
  wordColor: Color?,
  state: SelectionLayout,
  modifier: Modifier = Modifier,
) {
  // The viewport follows the current word: its line is translated to the
  // vertical center. Alpha hides the text until both the layout and the
  // viewport height are known.
  val viewportHeight = remember { mutableIntStateOf(0) }
  val density = LocalDensity.current

  val ink = MaterialTheme.colorScheme.onBackground
  val word = wordColor ?: ink
  val muted = MaterialTheme.colorScheme.onSurfaceVariant
  val annotated = remember(text, wordStart, word, ink) {
    annotateCurrentWord(text, wordStart, word, ink)
  }
  // Example: textScale 1.2 gives 17 * 1.2 = 20.4sp, and a line height of 20.4 * 1.55 = 31.62sp.
  val fontSize = (SELECTION_BASE_SIZE.value * textScale).sp
  val lineHeight = (fontSize.value * LINE_SPACING).sp
  val lineHeightPx = with(density) { lineHeight.toPx() }

  // A layout measured for another text counts as not measured yet.
  val measured = state.layout?.takeIf { it.layoutInput.text.text == text }
  val ready = measured != null && viewportHeight.intValue > 0
  val shift = if (measured == null || !ready || text.isEmpty()) {
    0f
  } else {
    // Example: viewport height 800px and line top 100 / bottom 140 give center 120, so the shift
    // is 400 - 120 = 280px.
    val line = measured.getLineForOffset(wordStart.coerceIn(0, text.length - 1))
    val center = (measured.getLineTop(line) + measured.getLineBottom(line)) / 2f
    viewportHeight.intValue / 2f - center
  }
  // Vertical shift applied to the text, exposed through the state.
  state.shiftY = shift

  val underline = muted.copy(alpha = 0.25f)
  val viewport = modifier
    .fillMaxSize()
    .clipToBounds()
    .onSizeChanged { viewportHeight.intValue = it.height }
    .drawBehind {
      if (!underlineWord) return@drawBehind
      // Two rules around the vertical center of the viewport, where the current word sits.
      val inset = lineHeightPx / 2f + 6.dp.toPx()
      // The inset is half a line plus 6dp, so the two rules clear the centered line.
      val cy = size.height / 2f
      drawLine(underline, Offset(0f, cy - inset), Offset(size.width, cy - inset), 1.dp.toPx())
      drawLine(underline, Offset(0f, cy + inset), Offset(size.width, cy + inset), 1.dp.toPx())
    }

  // Unbounded, top-aligned height lets the text grow taller than the viewport; clipToBounds hides
  // the overflow, and translationY does the scrolling.
  val textModifier = Modifier
    .fillMaxWidth()
    .wrapContentHeight(align = Alignment.Top, unbounded = true)
    .graphicsLayer {
      translationY = shift
      alpha = if (ready) 1f else 0f
    }

  Box(viewport, contentAlignment = Alignment.TopStart) {
    // Storing the layout here recomposes this view, so the shift above is recomputed from the
    // fresh measurement.
    Text(
      text = annotated,
      modifier = textModifier,
      color = muted,
      fontSize = fontSize,
      lineHeight = lineHeight,
      onTextLayout = { state.layout = it },
    )
  }
}

private val SELECTION_BASE_SIZE = 17.sp

/**
 * Line height is this multiple of the scaled font size.
 */
private const val LINE_SPACING = 1.55f
