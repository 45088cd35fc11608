package icu.shard.reader.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HistoryViewModel(app: Application) : AndroidViewModel(app) {

    private val store = HistoryStore(File(app.filesDir, "history.json"))
    private val _entries = MutableStateFlow(store.load())
    val entries: StateFlow<List<HistoryEntry>> = _entries.asStateFlow()

    /**
     * Opens [text] at [index]: moves a matching entry (by exact trimmed text)
     * to the top with the new timestamp and progress, or adds it fresh.
     * Returns the entry id, or 0 for blank text.
     */
    fun remember(text: String, index: Int = 0): Long {
        val body = text.trim()
        if (body.isEmpty()) return 0
        val now = System.currentTimeMillis()
        // Matching on trimmed text lets the same body with different surrounding whitespace reuse
        // one entry.
        val existing = _entries.value.find { it.text.trim() == body }
        // A reopened entry keeps its id (first-open time), text and word count; only progress and
        // updatedAt change.
        val entry = existing?.copy(index = index, updatedAt = now)
            ?: HistoryEntry(freeId(now), text, index, now, previewOf(text), countWords(text))
        // Filtering by id before prepending puts the opened entry first without duplicating it.
        commit(listOf(entry) + _entries.value.filter { it.id != entry.id })
        return entry.id
    }

    /**
     * Reports the live reading position back to its entry. Does not
     * reorder — only [remember] moves an entry to the top.
     * No-op if unchanged or unknown.
     */
    fun updateProgress(id: Long?, index: Int) {
        if (id == null || id == 0L) return
        val current = _entries.value
        // Unknown ids and unchanged indexes return early, so repeated reports cause no file
        // rewrite.
        if (current.none { it.id == id && it.index != index }) return
        commit(current.map { if (it.id == id) it.copy(index = index) else it })
    }

    fun remove(id: Long) = commit(_entries.value.filter { it.id != id })

    fun clear() = commit(emptyList())

    /** [now] if free, else the next free millisecond — ids must be unique keys. */
    private fun freeId(now: Long): Long {
        val taken = _entries.value.mapTo(HashSet()) { it.id }
        var id = now
        // Two texts first opened in the same millisecond get ids now and now + 1.
        while (id in taken) id++
        return id
    }

    private fun commit(entries: List<HistoryEntry>) {
        // The cap applies before both state and disk, so neither holds more than MAX_HISTORY
        // entries.
        val trimmed = entries.take(MAX_HISTORY)
        _entries.value = trimmed
        store.save(trimmed)
    }
}
