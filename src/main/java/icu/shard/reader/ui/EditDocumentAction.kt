/*
 * Adapts an edit callback into a no-argument action that passes the whole document.
 */
package icu.shard.reader.ui

import icu.shard.reader.docs.DocumentMeta

internal class EditDocumentAction(
    private val onEditDocument: (DocumentMeta) -> Unit,
    private val document: DocumentMeta,
) : () -> Unit {
    override fun invoke() = onEditDocument(document)
}
