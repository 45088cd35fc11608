/*
 * Renders one document row of a lazy list from its index. It marks the row selected when the
 * document id equals the state's selected document, and takes its progress from the state's
 * reading entry for that id. It wraps each callback in an action object bound to this document, so
 * the row can call it with no arguments.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import icu.shard.reader.docs.DocumentMeta
import icu.shard.reader.docs.DocumentsUiState

class DocumentsListItemContent(
    private val items: List<Any?>,
    private val state: DocumentsUiState,
    private val onSelectDocument: (Long) -> Unit,
    private val onEditDocument: (DocumentMeta) -> Unit,
    private val onDeleteDocument: (Long) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException for any item that is not a DocumentMeta.
        val document =
            items[index] as DocumentMeta
        val selected = document.id == state.selectedDocument
        DocumentRow(
            meta = document,
            selected = selected,
            progress = state.reading[document.id],
            onClick = SelectDocumentAction(onSelectDocument, document),
            onEdit = EditDocumentAction(onEditDocument, document),
            onDelete = DeleteDocumentAction(onDeleteDocument, document),
        )
    }
}
