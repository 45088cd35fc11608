package icu.shard.reader.history

/** Order matters (newest first). Oldest entries drop off the end past this. */
const val MAX_HISTORY = 20

/**
 * Previews are cut at 90 characters after collapsing whitespace, keeping each row short.
 */
private const val PREVIEW_LENGTH = 90

/** One-line, single-spaced head of [text] for the history list. */
fun previewOf(text: String): String =
    text.trim().replace(Regex("\\s+"), " ").take(PREVIEW_LENGTH)

/** Whitespace-separated word count. */
fun countWords(text: String): Int =
    text.split(Regex("\\s+")).count { it.isNotBlank() }
