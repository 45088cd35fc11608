package icu.shard.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Content of the "Leer" button: a semi-bold 17sp label.
 */
internal val LeerButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Leer",
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
    )
}
