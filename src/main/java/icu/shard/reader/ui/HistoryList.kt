/*
 * Shows recent history entries as a lazy list of rows, each with a one-line preview, the word
 * count and percent read, and a delete button. The open and delete actions are passed back to the
 * caller, and an empty history shows a single muted message instead.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icu.shard.reader.R
import icu.shard.reader.history.HistoryEntry

/** Recent texts, newest first: a tap reopens one, the close icon deletes it. */
@Composable
fun HistoryList(
    history: List<HistoryEntry>,
    onOpenHistory: (HistoryEntry) -> Unit,
    onDeleteHistory: (HistoryEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // With no entries, the message takes the caller's modifier in place of the list.
    if (history.isEmpty()) {
        Text("Aún no hay textos leídos.", modifier, color = muted, fontSize = 11.sp)
        return
    }
    LazyColumn(modifier) {
        // Keying by id keeps each row's state with its entry when others are removed. Compose lazy
        // lists require unique keys, so ids must not repeat.
        items(history, key = { it.id }) { entry ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
                    .clickable { onOpenHistory(entry) }
                    .padding(start = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text all width not taken by the icon button, and a long
                // preview is cut to one line with an ellipsis.
                Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                    Text(
                        entry.preview,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Reads, for example, "1200 palabras · 35%".
                    Text("${entry.wordCount} palabras · ${entry.percent}%", color = muted, fontSize = 10.sp)
                }
                // The button consumes its own tap, so deleting does not also open the entry.
                IconButton(onClick = { onDeleteHistory(entry) }, modifier = Modifier.size(30.dp)) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = "Quitar del historial",
                        modifier = Modifier.size(13.dp),
                        tint = muted,
                    )
                }
            }
        }
    }
}
