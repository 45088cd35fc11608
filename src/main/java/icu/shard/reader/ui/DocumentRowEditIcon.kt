/*
 * Draws the small edit icon as a composable object, so a row can take it as a value. The tint
 * comes from the constructor, so the caller decides the colour.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import icu.shard.reader.R

internal class DocumentRowEditIcon(
    private val muted: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Fixed at 13 dp, with a content description that screen readers announce for this icon.
        Icon(
            painter = painterResource(R.drawable.ic_edit),
            contentDescription = "Cambiar nombre y autor",
            tint = muted,
            modifier = Modifier.size(13.dp),
        )
    }
}
