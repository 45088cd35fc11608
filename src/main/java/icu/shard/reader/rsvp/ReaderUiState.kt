/*
 * Immutable snapshot of a reading session (source text, chunks, cursor index and speed), with each
 * derived value recomputed from these on every access.
 */
package icu.shard.reader.rsvp

data class ReaderUiState(
    val text: String = "",
    val chunks: List<Chunk> = emptyList(),
    val index: Int = 0,
    val isPlaying: Boolean = false,
    val wpm: Int = DEFAULT_WPM,
    val countdown: Int? = null, // lead-in countdown; null otherwise
    val finished: Boolean = false,
) {
    val current: Chunk? get() = chunks.getOrNull(index)
    val total: Int get() = chunks.size
    /**
     * Divides by the chunk count, so progress stays below one: on the last of four chunks it reads
     * 0.75.
     */
    val progress: Float get() = if (chunks.isEmpty()) 0f else index.toFloat() / chunks.size
    val isAtEnd: Boolean get() = chunks.isNotEmpty() && index >= chunks.lastIndex

    /** A bounded slice of the source text around the cursor, with its start offset. */
    fun selectionWindow(radiusWords: Int = 400): SelectionWindow {
        if (chunks.isEmpty() || text.isEmpty()) return SelectionWindow("", 0)
        // The radius counts chunks and is clipped to the list, so near either end the window is
        // lopsided.
        val from = (index - radiusWords).coerceAtLeast(0)
        val to = (index + radiusWords).coerceAtMost(chunks.lastIndex)
        val start = chunks[from].start
        // Ends after the last chunk's text, clamped so substring never runs past the source.
        val end = (chunks[to].start + chunks[to].text.length).coerceAtMost(text.length)
        if (start >= end) return SelectionWindow("", 0)
        return SelectionWindow(text.substring(start, end), start)
    }

    val remainingMinutes: Float
        get() {
            if (chunks.isEmpty()) return 0f
            // Sums delay factors from the current chunk onward, so 600 units at 300 wpm gives 2
            // minutes.
            val units = chunks.drop(index).sumOf { it.delayFactor.toDouble() }
            return (units / wpm).toFloat()
        }

    /** Up to [count] chunk texts on either side of the cursor, nearest first. */
    fun neighbors(count: Int): Neighbors {
        if (chunks.isEmpty() || count <= 0) return Neighbors.NONE
        val before = (1..count).mapNotNull { chunks.getOrNull(index - it)?.text }
        val after = (1..count).mapNotNull { chunks.getOrNull(index + it)?.text }
        return Neighbors(before, after)
    }
}
