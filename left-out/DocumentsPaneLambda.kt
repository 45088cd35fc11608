/*
 * Wraps every argument of the documents pane in one object that implements (Composer, Int) ->
 * Unit, so the pane can be handed on as a plain block. Each invoke forwards the stored values to
 * restartDocumentsPane and adds only the composer and changed bits it receives.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import icu.shard.reader.docs.DocumentMeta
import icu.shard.reader.docs.DocumentsUiState

/** Recomposes the documents pane with the arguments it was first called with. */
class DocumentsPaneLambda(
    val state: DocumentsUiState,
    val enabled: Boolean,
    val onOpen: () -> Unit,
    val onSelect: (Long) -> Unit,
    val onEdit: (DocumentMeta) -> Unit,
    val onDelete: (Long) -> Unit,
    val content: @Composable (PaddingValues) -> Unit,
    val onBack: (() -> Unit)?,
    val onRefresh: (() -> Unit)?,
    val modifier: Modifier,
    val changedFlags: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The stored arguments and both flag words pass through unchanged. Only the composer and
     * changed bits come from each restart.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments go positionally in the pane's order, then the two flag words, then composer
        // and changed. onBack and onRefresh share a type, as do the two flag words, so a swapped
        // pair would still compile.
        restartDocumentsPane(
            state,
            enabled,
            onOpen,
            onSelect,
            onEdit,
            onDelete,
            content,
            onBack,
            onRefresh,
            modifier,
            changedFlags,
            defaultFlags,
            composer,
            changed,
        )
    }
}
