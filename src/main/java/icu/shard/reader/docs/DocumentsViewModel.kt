/*
 * Holds the document list, saved reading progress and selection in one state flow, fed by a
 * library under the app's files directory. Imports run in the view model scope, stream progress
 * into that state, refresh the list and then open the new document. Other actions call the library
 * first and copy its results into the state.
 */
package icu.shard.reader.docs

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DocumentsViewModel(app: Application): AndroidViewModel(app) {
    private val library = DocumentLibrary(File(app.filesDir, "documents"))
    /**
     * The initial state reads the list and progress synchronously from the library at
     * construction.
     */
    private val _ui = MutableStateFlow(DocumentsUiState(documents = library.list(), reading = library.progress()))
    val ui: StateFlow<DocumentsUiState> = _ui.asStateFlow()
    private var importJob: Job? = null

    fun import(uri: Uri) {
        // A call made during an import is ignored rather than queued.
        if (_ui.value.importing) return
        importJob?.cancel()
        _ui.update { it.copy(importing = true, progress = 0f, message = null) }
        importJob = viewModelScope.launch {
            val result = DocumentImporter.import(getApplication(), uri, library) { value -> _ui.update { it.copy(progress = value) } }
            when (result) {
                is ImportResult.Ok -> {
                    _ui.update { it.copy(importing = false, progress = 1f, documents = library.list(), message = "${result.document.name} · ${result.document.sections.size} secciones") }
                    // select runs after the list refresh so it can find the new document's
                    // sections when clamping the saved section.
                    select(result.document.id)
                }
                is ImportResult.Failed -> _ui.update { it.copy(importing = false, message = result.message) }
            }
        }
    }
    fun select(documentId: Long) {
        if (_ui.value.selectedDocument == documentId) return
        val meta = _ui.value.documents.firstOrNull { it.id == documentId }
        val saved = _ui.value.reading[documentId]?.section ?: 0
        // Clamps to the section range: saved 7 with 5 sections opens 4, and an unknown or empty
        // document opens 0.
        val section = saved.coerceIn(0, (meta?.sections?.lastIndex ?: 0).coerceAtLeast(0))
        _ui.update { it.copy(selectedDocument = documentId, selectedSection = section) }
    }
    fun saveProgress(documentId: Long, section: Int, index: Int) {
        if (documentId == 0L) return
        // Nothing in the state changes when the library returns null.
        val progress = library.saveProgress(documentId, section, index) ?: return
        val current = _ui.value
        // Follow the saved section only when it belongs to the open document.
        val selectedSection = section.takeIf { current.selectedDocument == documentId && current.selectedSection != section }
        _ui.update { it.copy(selectedSection = selectedSection ?: it.selectedSection, reading = it.reading + (documentId to progress)) }
    }
    fun markSectionRead(documentId: Long, section: Int) {
        // Saving the word count as the index marks the section done under SectionMeta.isDone.
        // Unknown ids are ignored.
        val words = _ui.value.documents.firstOrNull { it.id == documentId }?.sections?.getOrNull(section)?.words ?: return
        saveProgress(documentId, section, words)
    }
    fun selectSection(index: Int) {
        if (_ui.value.selectedDocument == null) return
        _ui.update { it.copy(selectedSection = index) }
    }
    /**
     * Section text is read on the IO dispatcher.
     */
    suspend fun sectionText(documentId: Long, index: Int): String = withContext(Dispatchers.IO) { library.sectionText(documentId, index) }
    fun rename(documentId: Long, name: String, author: String) {
        library.rename(documentId, name, author) ?: return
        _ui.update { it.copy(documents = library.list()) }
    }
    fun delete(documentId: Long) {
        library.delete(documentId)
        // Deleting the open document clears the selection and resets its section to 0. Deleting
        // another document leaves the selection alone.
        _ui.update { it.copy(documents = library.list(), selectedDocument = it.selectedDocument.takeUnless { id -> id == documentId }, selectedSection = if (it.selectedDocument == documentId) 0 else it.selectedSection, reading = it.reading - documentId) }
    }
    fun dismissMessage() { _ui.update { it.copy(message = null) } }
    override fun onCleared() { importJob?.cancel(); super.onCleared() }
}
