package icu.shard.reader.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextLayoutResult

/**
 * State of the selection view: the last measured text layout (Compose-
 * observable) and the vertical shift applied to the text.
 */
class SelectionLayout {
  var layout: TextLayoutResult? by mutableStateOf(null)
    internal set

  var shiftY: Float = 0f
    internal set

  /** First char offset of the line [delta] lines away from the one containing
   * [from]. `text` is the view's own text; `from` is clamped to it. Null when
   * there is no layout, the text is empty or the target line doesn't exist. */
  fun lineJump(from: Int, delta: Int, text: String): Int? {
    val l = layout ?: return null
    if (text.isEmpty()) return null
    // Clamping maps an offset at or past the end, such as text.length, onto the last char's line;
    // the empty check above keeps the range valid.
    val line = l.getLineForOffset(from.coerceIn(0, text.length - 1))
    val target = line + delta
    if (target !in 0 until l.lineCount) return null
    // Land on the first non-whitespace char of the line.
    var start = l.getLineStart(target)
    start = start.coerceIn(0, text.length - 1)
    // The scan stops at the last char, so the result is always a valid index into text.
    while (start < text.length - 1 && text[start].isWhitespace()) start++
    return start
  }
}
