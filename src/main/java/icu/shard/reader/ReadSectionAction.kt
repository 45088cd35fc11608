/*
 * Loads one stored section into the reader view model and switches shared Compose state to the
 * reader screen. After the switch it saves the position and starts playback.
 */
package icu.shard.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import icu.shard.reader.docs.DocumentsViewModel
import icu.shard.reader.rsvp.ReaderViewModel

internal class ReadSectionAction(
    private val documentsVm: DocumentsViewModel,
    private val documentId: Long,
    private val section: Int,
    private val vm: ReaderViewModel,
    private val from: Int,
    private val autoPlay: () -> Unit,
    private val readingDocumentState: MutableLongState,
    private val readingSectionState: MutableIntState,
    private val currentEntryIdState: MutableLongState,
    private val selectingState: MutableState<Boolean>,
    private val screenState: MutableState<String>
) {
    suspend operator fun invoke() {
        val sectionText = documentsVm.sectionText(documentId, section)
        // A blank or missing section leaves all state untouched, so the current screen stays as it
        // is.
        if (sectionText.isNotBlank()) {
            readingDocumentState.longValue = documentId
            readingSectionState.intValue = section
            currentEntryIdState.longValue = 0L
            vm.loadText(sectionText)
            // Seeks only for a positive start index, but the raw from value is still passed to
            // saveProgress.
            if (from > 0) vm.seekTo(from)
            documentsVm.saveProgress(documentId, section, from)
            selectingState.value = false
            screenState.value = "reader"
            // autoPlay runs last, after the screen state already points at the reader.
            autoPlay()
        }
    }
}
