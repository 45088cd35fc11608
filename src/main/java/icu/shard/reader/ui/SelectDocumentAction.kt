/*
 * Adapts a select callback into a no-argument action bound to one document's id.
 */
package icu.shard.reader.ui

import icu.shard.reader.docs.DocumentMeta

internal class SelectDocumentAction(
    private val onSelectDocument: (Long) -> Unit,
    private val document: DocumentMeta,
) : () -> Unit {
    override fun invoke() = onSelectDocument(document.id)
}
