package icu.shard.reader.docs

/**
 * An imported document: an ordered list of chapter-like sections.
 *
 * [words] is the total of the word counts stored with each section.
 */
data class DocumentMeta(
    val id: Long,
    val name: String,
    val sections: List<SectionMeta>,
    val addedAt: Long,
    /** The work's credited author, blank when the source didn't say. */
    val author: String = "",
) {
    val words: Int get() = sections.sumOf { it.words }

    /** Whole-work progress, 0–100, derived from what the reader has recorded. */
    fun percentRead(progress: DocumentProgress?): Int {
        // An empty document or one with no recorded progress counts as 0%.
        if (words <= 0 || progress == null) return 0
        // Entries for sections the document doesn't have add nothing; otherwise an index is capped
        // at its section's word count.
        val spoken = progress.sections.entries.sumOf { (section, index) ->
            val meta = sections.getOrNull(section) ?: return@sumOf 0L
            if (meta.isDone(index)) meta.words.toLong() else index.coerceIn(0, meta.words).toLong()
        }
        // The sum is a Long so multiplying by 100 can't overflow. Division truncates: 150 of 400
        // words gives 37.
        return (spoken * 100 / words).toInt().coerceIn(0, 100)
    }
}
