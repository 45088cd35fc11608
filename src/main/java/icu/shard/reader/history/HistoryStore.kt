/*
 * Converts the history list to and from one JSON array file. load skips malformed or blank-text
 * items and fills in missing previews and word counts, while save rewrites the file from the given
 * list. Failures in either direction are swallowed, so load returns an empty list and save returns
 * without signalling.
 */
package icu.shard.reader.history

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON persistence for recently opened texts:
 * `[{ "id": ms, "text": "…", "index": n, "updatedAt": ms, "preview": "…", "wordCount": n }, …]`.
 */
class HistoryStore(private val file: File) {

    /**
     * Entries keep the array's order, which the list relies on for newest first.
     */
    fun load(): List<HistoryEntry> {
        if (!file.exists()) return emptyList()
        // Any read or parse failure, such as truncated JSON, yields an empty list instead of
        // throwing.
        return runCatching {
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                val text = obj.optString("text", "")
                // Items with missing or blank text are dropped, so {"id":5} never becomes an
                // entry.
                if (text.isBlank()) return@mapNotNull null
                HistoryEntry(
                    id = obj.optLong("id"),
                    text = text,
                    index = obj.optInt("index", 0),
                    updatedAt = obj.optLong("updatedAt"),
                    preview = obj.optString("preview").ifBlank { previewOf(text) },
                    // Entries without a wordCount are counted here so the % has a denominator.
                    wordCount = obj.optInt("wordCount").let { if (it > 0) it else countWords(text) }
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(entries: List<HistoryEntry>) {
        runCatching {
            val array = JSONArray()
            entries.forEach {
                array.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("text", it.text)
                        .put("index", it.index)
                        .put("updatedAt", it.updatedAt)
                        .put("preview", it.preview)
                        .put("wordCount", it.wordCount)
                )
            }
            // The whole array is rewritten each time, so the file mirrors exactly the list passed
            // in.
            file.writeText(array.toString())
        }
    }
}
