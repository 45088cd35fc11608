/*
 * Converts a word index within one section into a clamped percent and a finished flag.
 */
package icu.shard.reader.docs

data class SectionMeta(val title: String, val words: Int) {
    fun percentAt(index: Int): Int = if (words <= 0) 0 else (index.coerceAtLeast(0) * 100L / words).toInt().coerceIn(0, 100)
    fun isDone(index: Int): Boolean = words <= 0 || index >= words - 1
}
