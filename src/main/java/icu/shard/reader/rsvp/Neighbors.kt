/*
 * Pairs the chunk texts before and after the cursor, nearest first.
 */
package icu.shard.reader.rsvp

data class Neighbors(val before: List<String>, val after: List<String>) {
    companion object {
        val NONE = Neighbors(emptyList(), emptyList())
    }
}
