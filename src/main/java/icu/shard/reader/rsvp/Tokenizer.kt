package icu.shard.reader.rsvp

/**
 * Whitespace tokenization with two extras:
 *  - each token keeps its source offset in the original text;
 *  - the display delay is weighted by punctuation, word length, digits and paragraph
 *    breaks.
 */
fun tokenize(raw: String): List<Chunk> {
    val out = ArrayList<Chunk>()
    // Offsets come from the match range, so they point into raw exactly; blank input gives no
    // chunks.
    for (match in Regex("\\S+").findAll(raw)) {
        val word = match.value
        // A token ends a paragraph when only whitespace follows it or when a blank line comes
        // next, with CRLF line ends accepted.
        val paragraphEnd = raw.substring(match.range.last + 1).let {
            it.isBlank() || it.contains(Regex("^[ \\t]*\\r?\\n[ \\t]*\\r?\\n"))
        }
        out += Chunk(
            text = word,
            orp = orpIndex(word),
            delayFactor = delayFactor(word, paragraphEnd),
            start = match.range.first,
        )
    }
    return out
}

private fun delayFactor(word: String, endsParagraph: Boolean): Float {
    // Measure the word itself, not attached punctuation ("capital" is 7 letters even when
    // the token reads "capital.", and that shouldn't count as a long word).
    val core = word.trim { !it.isLetterOrDigit() }
    var factor = 1f
    if (core.length > 7) {
        // Each extra letter adds a little dwell time.
        factor += (core.length - 7) * 0.07f
    }
    // Closing quotes and brackets are stripped first, so a token like said." still counts as a
    // sentence end (2.0).
    factor *= when (word.trimEnd('"', '\'', ')', ']', '»', '”', '’').lastOrNull()) {
        '.', '!', '?', '…' -> 2.0f
        ',', ';', ':', '—', '–' -> 1.45f
        else -> 1.0f
    }
    val digits = word.count { it.isDigit() }
    // Four digits multiply by 1.8 + 4 × 0.12 = 2.28.
    if (digits > 0) factor *= 1.8f + digits * 0.12f
    // Multipliers stack: "capital." ending a paragraph gives 2.0 × 1.6 = 3.2.
    if (endsParagraph) factor *= 1.6f
    return factor
}
