/*
 * Holds the documents pane's fixed Spanish labels and titles as composable lambdas in vals, so
 * each is created once when the object is first used. The RowScope ones can go only into
 * row-scoped content slots.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * None of these lambdas captures state, so one shared instance per lambda serves every call site.
 */
object DocumentsPaneLabels {
    // Shared composable lambdas, created once and reused
    internal val fromStartLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Desde el inicio", fontSize = 13.sp)
    }

    /**
     * The RowScope receiver means this can only be passed where row-scoped content is expected.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Guardar")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val renameTitle: @Composable () -> Unit = {
        Text(text = "Nombre y autor", fontSize = 17.sp)
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text(text = "Nombre")
    }

    internal val authorLabel: @Composable () -> Unit = {
        Text(text = "Autor")
    }
}
