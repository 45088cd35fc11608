package icu.shard.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * None of these lambdas captures state, so one shared instance per lambda serves every call site.
 */
object ComposableSingletonsDocumentsPaneKt {
    // Shared composable lambdas, created once and reused
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "Desde el inicio", fontSize = 13.sp)
    }

    /**
     * The RowScope receiver means this can only be passed where row-scoped content is expected.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "Guardar")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text(text = "Nombre y autor", fontSize = 17.sp)
    }

    internal val lambda_5: @Composable () -> Unit = {
        Text(text = "Nombre")
    }

    internal val lambda_6: @Composable () -> Unit = {
        Text(text = "Autor")
    }
}
