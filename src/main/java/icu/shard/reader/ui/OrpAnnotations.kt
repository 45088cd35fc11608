/*
 * Builds AnnotatedString copies of reader text for display, coloring letters at offsets that
 * orpIndex gives for each whitespace-separated word. The text itself is never altered, so offsets
 * in the result map one to one onto the input.
 */
package icu.shard.reader.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import icu.shard.reader.rsvp.orpIndex

private val WORD = Regex("\\S+")

/** [text] unchanged, with the focus letter of every word in [color]; offsets stay the same. */
fun annotateAllOrp(text: String, color: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    val style = SpanStyle(color = color)
    for (match in WORD.findAll(text)) {
        // For "ab cde", the second match starts at 3. If orpIndex gives 1 for "cde", the style
        // covers 4 until 5, the letter d.
        val focus = match.range.first + orpIndex(match.value)
        addStyle(style, focus, focus + 1)
    }
}

/**
 * [text] with the word that starts at [wordStart] marked: its focus letter in [wordColor], the
 * rest of the word in [highlight]. An offset outside the text, or on whitespace, marks nothing.
 */
fun annotateCurrentWord(text: String, wordStart: Int, wordColor: Color, highlight: Color): AnnotatedString {
    val word = if (wordStart in text.indices) WORD.matchAt(text, wordStart) else null
    if (word == null) return AnnotatedString(text)
    val focus = wordStart + orpIndex(word.value)
    return buildAnnotatedString {
        append(text)
        // range.last is inclusive, hence the +1 for the exclusive end.
        addStyle(SpanStyle(color = highlight), wordStart, word.range.last + 1)
        addStyle(SpanStyle(color = wordColor), focus, focus + 1)
    }
}
