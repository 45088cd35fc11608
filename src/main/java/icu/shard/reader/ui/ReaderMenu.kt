/*
 * Draws the volume-key menu as an overlay: a dimmed full-screen layer with a fixed-width panel
 * that lists each item's label and optional detail. The row whose position equals the given index
 * is highlighted. It keeps no state of its own; moving the selection and running the choice belong
 * to the caller.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The volume-key menu over the reading area. The entry at [index] is highlighted; the volume keys
 * move it, and a tap anywhere on the panel calls [onChoose] to run it.
 */
@Composable
fun ReaderMenu(items: List<ReaderMenuItem>, index: Int, onChoose: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The click handler sits on the full-screen layer, so a tap outside the panel also calls
    // onChoose. The 0.85 alpha background dims the reading area beneath.
    Box(
        Modifier.fillMaxSize().background(colors.background.copy(alpha = 0.85f)).clickable(onClick = onChoose),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.width(280.dp).background(colors.surface, RoundedCornerShape(10.dp)).padding(6.dp)) {
            items.forEachIndexed { i, item ->
                val selected = i == index
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(if (selected) colors.primaryContainer else colors.surface, RoundedCornerShape(6.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        item.label,
                        color = if (selected) colors.onPrimaryContainer else colors.onSurface,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // An empty detail adds no second line, so such rows are shorter.
                    if (item.detail.isNotEmpty()) Text(item.detail, color = colors.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        }
    }
}
