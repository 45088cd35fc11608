package icu.shard.reader.history

/**
 * One recently opened text. [id] doubles as the "when opened" timestamp
 * (epoch millis at the moment the text was first opened) and is the stable key,
 * so re-opening the same text updates the existing row instead of duplicating it.
 *
 * [wordCount] is the total word count, captured when the text is opened;
 * progress is stored as an absolute word index. Entries saved without this
 * field (wordCount == 0) are counted on load.
 */
data class HistoryEntry(
    val id: Long,
    val text: String,
    val index: Int,
    val updatedAt: Long,
    val preview: String,
    val wordCount: Int
) {
    /** Reading progress 0–100, floored so a 99%-read text never shows 100% early. */
    val percent: Int
        get() = if (wordCount <= 0) 0 else (index * 100 / wordCount).coerceIn(0, 100)
}
