package icu.shard.reader.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icu.shard.reader.rsvp.Chunk
import kotlin.math.pow

private val BASE_FONT_SIZE = 46.sp
private val CONTEXT_GAP = 18.dp

/**
 * The RSVP focus display.
 *
 * The ORP (optimal-recognition) character is anchored to a fixed horizontal
 * screen position for every word, so the eye does not have to move as words
 * of different lengths flash by.
 * Each word is split into head (before focus), focus and tail segments
 * and laid out as three adjacent pieces that are slid so the focus glyph's
 * centre lands on the fixed anchor x.
 *
 * The focus letter is tinted with [orpColor].
 */
@Composable
fun WordDisplay(
    chunk: Chunk?,
    modifier: Modifier = Modifier,
    focusFraction: Float = 0.38f,
    sizeScale: Float = 1.0f,
    showGuides: Boolean = true,
    orpColor: Color? = null,
    preceding: List<String> = emptyList(),
    following: List<String> = emptyList(),
) {
    val measurer = rememberTextMeasurer()
    val basePrimary = MaterialTheme.colorScheme.onBackground
    val focusTint = orpColor ?: basePrimary
    val guideColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
    val tickColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    val contextColor = MaterialTheme.colorScheme.onBackground

    val baseStyle = TextStyle(
        fontSize = BASE_FONT_SIZE * sizeScale,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.5.sp,
    )

    Canvas(modifier = modifier.clipToBounds()) {
        val cx = size.width * focusFraction
        val hairline = 1.dp.toPx()
        val tick = 14.dp.toPx()
        val cy = size.height / 2f

        if (chunk == null || chunk.text.isEmpty()) {
            if (showGuides) {
                // No layout to measure, so a fixed rail spacing is used.
                val gap = 36.dp.toPx()
                drawLine(guideColor, Offset(0f, cy - gap), Offset(size.width, cy - gap), hairline)
                drawLine(guideColor, Offset(0f, cy + gap), Offset(size.width, cy + gap), hairline)
                drawLine(tickColor, Offset(cx, cy - gap), Offset(cx, cy - gap + tick), hairline * 2)
                drawLine(tickColor, Offset(cx, cy + gap - tick), Offset(cx, cy + gap), hairline * 2)
            }
            return@Canvas
        }

        val s = chunk.text
        // The empty check above guarantees a non-empty range here, so orp always selects exactly
        // one character and head or tail may be empty.
        val orp = chunk.orp.coerceIn(0, s.length - 1)
        val head = s.substring(0, orp)
        val focus = s.substring(orp, orp + 1)
        val tail = s.substring(orp + 1)

        var headStyle = baseStyle.copy(color = basePrimary)
        val focusStyle = baseStyle.copy(color = focusTint)
        var headLayout = head.layout(measurer, headStyle)
        var focusLayout = focus.layout(measurer, focusStyle)
        var tailLayout = tail.layout(measurer, headStyle)

        // Shrink the word (instead of letting the focus letter drift off the
        // anchor) when fixing its centre would push it past an edge.
        val edge = 12.dp.toPx()
        val needHead = headLayout.size.width + focusLayout.size.width / 2f
        val needTail = tailLayout.size.width + focusLayout.size.width / 2f
        // Scale factor so each side of the focus centre fits inside the edge margin, e.g. 388 px
        // available left of the anchor against a 500 px head gives 0.776; both sides use the
        // smaller ratio. The 1 px floors avoid dividing by zero and negative ratios.
        val fit = minOf(
            1f,
            minOf((cx - edge).coerceAtLeast(1f) / needHead.coerceAtLeast(1f),
                (size.width - cx - edge).coerceAtLeast(1f) / needTail.coerceAtLeast(1f)),
        )
        if (fit < 1f) {
            // Only font size is scaled by fit, so widths shrink roughly in proportion; the result
            // is not measured again.
            headStyle = headStyle.copy(fontSize = headStyle.fontSize * fit, color = basePrimary)
            val fs = baseStyle.copy(fontSize = baseStyle.fontSize * fit, color = focusTint)
            headLayout = head.layout(measurer, headStyle)
            focusLayout = focus.layout(measurer, fs)
            tailLayout = tail.layout(measurer, headStyle)
        }

        if (showGuides) {
            // Fixed rail lines + a tick at the top and bottom of the ORP —
            // a "landing strip" that anchors the eye, independent of context.
            val gap = focusLayout.size.height / 2f + 18.dp.toPx()
            drawLine(guideColor, Offset(0f, cy - gap), Offset(size.width, cy - gap), hairline)
            drawLine(guideColor, Offset(0f, cy + gap), Offset(size.width, cy + gap), hairline)
            drawLine(tickColor, Offset(cx, cy - gap), Offset(cx, cy - gap + tick), hairline * 2)
            drawLine(tickColor, Offset(cx, cy + gap - tick), Offset(cx, cy + gap), hairline * 2)
        }

        val focusLeft = cx - focusLayout.size.width / 2f
        val top = cy - focusLayout.size.height / 2f
        val gapPx = CONTEXT_GAP.toPx()

        // Preceding words, laid out leftward from the focus, faded with
        // distance; stops at the first word that would leave the canvas.
        var x = focusLeft - headLayout.size.width
        for ((i, w) in preceding.withIndex()) {
            val l = w.layout(
                measurer, headStyle.copy(color = contextColor.copy(alpha = contextAlpha(i))),
            )
            x -= gapPx + l.size.width
            // Stops only once a word is fully off the left edge; partly visible words are drawn
            // and cut off by the clip.
            if (x + l.size.width <= 0f) break
            drawText(l, topLeft = Offset(x, top))
        }

        // Following words, laid out rightward, fading likewise.
        var xf = focusLeft + focusLayout.size.width + tailLayout.size.width
        for ((i, w) in following.withIndex()) {
            val l = w.layout(
                measurer, headStyle.copy(color = contextColor.copy(alpha = contextAlpha(i))),
            )
            val xi = xf + gapPx
            // Stops once a word would start past the right edge; a word that starts inside is
            // clipped.
            if (xi >= size.width) break
            drawText(l, topLeft = Offset(xi, top))
            xf = xi + l.size.width
        }

        // The word is drawn after the context so it paints over any overlap.
        drawText(headLayout, topLeft = Offset(focusLeft - headLayout.size.width, top))
        drawText(focusLayout, topLeft = Offset(focusLeft, top))
        drawText(tailLayout, topLeft = Offset(focusLeft + focusLayout.size.width, top))
    }
}

// Context words recede with distance from the focus.
private const val CONTEXT_FADE = 0.66f
/**
 * Distance 0 is the nearest word: alpha 0.22, then about 0.145, then about 0.096.
 */
private fun contextAlpha(distance: Int) =
    0.22f * CONTEXT_FADE.pow(distance.toFloat())

/**
 * Single unwrapped line, so the width is the word's natural width used for placement.
 */
private fun String.layout(measurer: TextMeasurer, style: TextStyle) =
    measurer.measure(AnnotatedString(this), style, softWrap = false, maxLines = 1)
