package icu.shard.reader.rsvp

/** Text for the overview plus its offset bookkeeping. */
data class OverviewWindow(
    val text: String,
    val currentStart: Int,
    val base: Int,
)
