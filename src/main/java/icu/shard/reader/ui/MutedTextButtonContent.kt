package icu.shard.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Content of the TextButton that clears the text history, drawn in the muted colour.
internal class MutedTextButtonContent(
    private val muted: Color) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Label is fixed; only the colour comes from the caller.
        Text("Borrar el historial de textos", color = this.muted)
    }
}
