package icu.shard.reader.rsvp

/**
 * Optimal Recognition Point: the letter the eye should fixate on. Compute it from the word's
 * *core* — the run between the first and last letter/digit — not the raw token, so surrounding
 * punctuation ("," "." `"`) doesn't skew the anchor. Buckets by the core's length.
 * The index is relative to the full token, so it still points at the right glyph to highlight.
 */
fun orpIndex(word: String): Int {
    if (word.isEmpty()) return 0
    var start = -1
    var end = -1
    for (i in word.indices) if (word[i].isLetterOrDigit()) { start = i; break }
    for (i in word.indices.reversed()) if (word[i].isLetterOrDigit()) { end = i; break }
    // Tokens with no letter or digit, such as pure punctuation, anchor on their first glyph.
    if (start < 0 || end < 0) return 0
    val coreLen = end - start + 1
    val bucket = when {
        coreLen <= 1 -> 0
        coreLen <= 5 -> 1
        coreLen <= 9 -> 2
        coreLen <= 13 -> 3
        else -> 4
    }
    // For "hello," the core is 0..4 with length 5, so the bucket is 1 and the index is 1, the 'e'.
    return (start + bucket).coerceIn(0, word.length - 1)
}
