package icu.shard.reader.ui

/**
 * A single entry in the reader's menu: a label, an optional detail text
 * and the action it runs.
 */
data class ReaderMenuItem(
    val label: String,
    val detail: String = "",
    val action: () -> Unit,
)
