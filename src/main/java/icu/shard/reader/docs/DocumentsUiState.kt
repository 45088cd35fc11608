/*
 * Holds the documents screen state: the document list, the selection, reading progress keyed by
 * document id, and import status; the getters derive the open document and its resume point from
 * that selection.
 */
package icu.shard.reader.docs

data class DocumentsUiState(
    val documents: List<DocumentMeta> = emptyList(),
    val selectedDocument: Long? = null,
    val selectedSection: Int = 0,
    val reading: Map<Long, DocumentProgress> = emptyMap(),
    /** An import is in progress. */
    val importing: Boolean = false,
    val progress: Float = 0f,
    val message: String? = null,
) {
    /**
     * Null when nothing is selected or the selected id is no longer in the list.
     */
    val current: DocumentMeta?
        get() = documents.firstOrNull { it.id == selectedDocument }

    val currentProgress: DocumentProgress?
        get() = reading[selectedDocument]

    /** Where the open section resumes from; 0 once that section is done. */
    val resumeIndex: Int
        get() = current?.sections?.getOrNull(selectedSection)
            ?.takeIf { currentProgress?.indexOf(selectedSection)?.let(it::isDone) == false }
            ?.let { currentProgress?.indexOf(selectedSection) }
            ?: 0
}
