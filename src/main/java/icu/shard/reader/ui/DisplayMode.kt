package icu.shard.reader.ui

/** A panel mode: resolution and the refresh rate it runs at. */
data class DisplayMode(
    val id: Int,
    val width: Int,
    val height: Int,
    val hz: Float,
) {
    /** Compared by the pair rather than each axis, so a portrait/landscape
     *  report of the same panel still counts as one resolution. */
    fun sameSizeAs(other: DisplayMode): Boolean =
        minOf(width, height) == minOf(other.width, other.height) &&
            maxOf(width, height) == maxOf(other.width, other.height)
}
