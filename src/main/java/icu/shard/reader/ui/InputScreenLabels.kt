/*
 * Holds three composable lambdas for a text input screen: a placeholder prompt and two row-scoped
 * labels, each pairing an icon with short text. Each lambda is a single object property, so every
 * caller gets the same instance rather than a new lambda per call. The icons pass a null content
 * description, so the text beside each one is the only label.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icu.shard.reader.R

object InputScreenLabels {
    // Shared composable lambdas, created once and reused
    internal val placeholder: @Composable () -> Unit = {
        Text(
            text = "Pega tu texto aquí…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Primary-tinted 16dp icon, a 4dp gap, then 13sp text. The RowScope receiver means it can only
     * be invoked inside a row scope.
     */
    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_paste),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "Pegar",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
        )
    }

    /**
     * Same layout as pasteLabel, but with a 14dp icon and onPrimaryContainer colouring for both
     * icon and text.
     */
    internal val readLabel: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_send),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "Leer",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 13.sp,
        )
    }
}
