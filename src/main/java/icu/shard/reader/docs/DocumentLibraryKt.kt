@file:JvmName("DocumentLibraryKt")

package icu.shard.reader.docs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal const val PROGRESS_FILE = "progress.json"

const val WORDS_PER_SECTION = 1_000

internal fun writeMeta(dir: File, meta: DocumentMeta): Boolean = runCatching {
    val sectionsJson = JSONArray()
    for (section in meta.sections) {
        sectionsJson.put(JSONObject().put("title", section.title).put("words", section.words))
    }
    File(dir, "meta.json").writeText(
        JSONObject()
            .put("name", meta.name)
            .put("author", meta.author)
            .put("addedAt", meta.addedAt)
            .put("sections", sectionsJson)
            .toString()
    )
}.isSuccess

/**
 * Leading or trailing whitespace yields an empty piece that is not counted, so "  a b" gives 2.
 */
fun countWords(text: String): Int = text.split(Regex("\\s+")).count { word -> word.isNotBlank() }

// Groups blank-line separated paragraphs into blocks of about wordsPerBlock words.
fun splitIntoBlocks(text: String, wordsPerBlock: Int = WORDS_PER_SECTION): List<String> {
    val paragraphs = text.split(Regex("\\n\\s*\\n")).filter { paragraph -> paragraph.isNotBlank() }
    if (paragraphs.isEmpty()) return emptyList()

    val blocks = mutableListOf<String>()
    val current = StringBuilder()
    var wordCount = 0

    for (paragraph in paragraphs) {
        val words = countWords(paragraph)
        // A paragraph that would overflow starts a new block unless the block is empty. With a
        // limit of 1000, paragraphs of 600 then 500 give [600] and then [500…].
        if (wordCount > 0 && wordCount + words > wordsPerBlock) {
            blocks.add(current.toString().trim())
            current.setLength(0)
            wordCount = 0
        }
        current.append(paragraph.trim()).append("\n\n")
        wordCount += words
        // Reaching the limit closes the block at once, so a single 1500-word paragraph forms its
        // own block.
        if (wordCount >= wordsPerBlock) {
            blocks.add(current.toString().trim())
            current.setLength(0)
            wordCount = 0
        }
    }

    if (current.isNotBlank()) blocks.add(current.toString().trim())
    return blocks
}
