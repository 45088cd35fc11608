package icu.shard.reader.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Edges of the display cutout. */
data class CutoutBounds(
    val top: Dp = 0.dp,
    val bottom: Dp = 0.dp,
    val left: Dp = 0.dp,
    val right: Dp = 0.dp,
) {
    /** Whether the cutout has any vertical extent. */
    val present: Boolean get() = bottom > top
}
