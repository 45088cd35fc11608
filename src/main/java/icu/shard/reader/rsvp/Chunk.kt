package icu.shard.reader.rsvp

/**
 * One displayed word. Its span in the source text is start until start + text.length.
 */
data class Chunk(
    val text: String,       // one word, possibly carrying trailing punctuation
    val orp: Int,           // index of the optimal recognition point to highlight
    val delayFactor: Float, // multiplier on the base WPM delay for this chunk
    val start: Int = 0,     // char offset into the source text
)
