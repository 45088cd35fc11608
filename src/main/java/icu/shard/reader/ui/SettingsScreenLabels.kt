/*
 * Holds the restart-text button content as a single composable lambda created once, so the
 * settings screen passes the same instance on every composition.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SettingsScreenLabels {
    // Shared composable lambdas, created once and reused
    internal val restartTextLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Volver al principio del texto",
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
