package icu.shard.reader.ui

/** Modes reported by the panel and the one it currently runs in. */
data class DisplayInfo(
    val current: DisplayMode,
    val supported: List<DisplayMode>,
) {
    /** Supported modes with the current resolution, or all of them if none match. */
    private val usable: List<DisplayMode>
        get() = supported.filter { it.sameSizeAs(current) }.ifEmpty { supported }

    val fastest: DisplayMode?
        get() = usable.maxByOrNull { it.hz }

    val maxHz: Float
        get() = fastest?.hz ?: current.hz

    /**
     * A margin over 1 Hz ignores rounding drift. At 59.94 Hz current, 60 does not count, but 90
     * does.
     */
    val canGoFaster: Boolean
        get() = maxHz > current.hz + 1f
}
