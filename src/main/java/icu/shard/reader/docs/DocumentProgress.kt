package icu.shard.reader.docs

/**
 * The reader's position in a document: the section that was open and the index
 * within it, plus a recorded index for each section.
 */
data class DocumentProgress(
    val section: Int,
    val index: Int,
    val updatedAt: Long,
    /** Index reached, by section; defaults to [section] at [index]. */
    val sections: Map<Int, Int> = mapOf(section to index),
) {
    /**
     * A section with no recorded index reads as 0.
     */
    fun indexOf(section: Int): Int = sections[section] ?: 0
}
