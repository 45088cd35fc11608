/*
 * Keeps documents on disk with one directory per numeric id under a root folder. Each directory
 * holds meta.json, numbered "<index>.txt" section files and progress.json. splitIntoBlocks cuts
 * text into sections of about a thousand words, and writer reserves a fresh id directory. Reads
 * turn missing or unparsable files into null, so broken documents drop out of listings.
 */
package icu.shard.reader.docs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal const val PROGRESS_FILE = "progress.json"

const val WORDS_PER_SECTION = 1_000

/**
 * Returns false instead of throwing when building or writing the JSON fails, and rename turns that
 * into null.
 */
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
 * Splitting text that starts with whitespace yields an empty first token, which the blank filter
 * drops, so "  a b" counts 2.
 */
fun countWords(text: String): Int = text.split(Regex("\\s+")).count { word -> word.isNotBlank() }

// Groups blank-line separated paragraphs into blocks of about wordsPerBlock words.
fun splitIntoBlocks(text: String, wordsPerBlock: Int = WORDS_PER_SECTION): List<String> {
    // Paragraphs are separated by a blank line that may hold spaces, and a paragraph is never
    // split inside itself.
    val paragraphs = text.split(Regex("\\n\\s*\\n")).filter { paragraph -> paragraph.isNotBlank() }
    if (paragraphs.isEmpty()) return emptyList()

    val blocks = mutableListOf<String>()
    val current = StringBuilder()
    var wordCount = 0

    for (paragraph in paragraphs) {
        val words = countWords(paragraph)
        // Closes a non-empty block before a paragraph that would overflow it. With a limit of
        // 1000, paragraphs of 900 and 200 words give blocks of 900 and 200, and an oversized lone
        // paragraph forms its own block.
        if (wordCount > 0 && wordCount + words > wordsPerBlock) {
            blocks.add(current.toString().trim())
            current.setLength(0)
            wordCount = 0
        }
        current.append(paragraph.trim()).append("\n\n")
        wordCount += words
        // A block that reaches the limit exactly is closed at once.
        if (wordCount >= wordsPerBlock) {
            blocks.add(current.toString().trim())
            current.setLength(0)
            wordCount = 0
        }
    }

    // Adds the final partial block, and trim drops its trailing separator.
    if (current.isNotBlank()) blocks.add(current.toString().trim())
    return blocks
}

class DocumentLibrary(private val root: File) {

    init {
        root.mkdirs()
    }

    /**
     * Directories without readable meta come last in no list at all, being skipped, and the newest
     * documents come first.
     */
    fun list(): List<DocumentMeta> =
        root.listFiles { file -> file.isDirectory }
            .orEmpty()
            .mapNotNull { dir -> readMeta(dir) }
            .sortedByDescending { meta -> meta.addedAt }

    fun sectionText(id: Long, index: Int): String {
        val file = File(File(root, id.toString()), "$index.txt")
        return if (file.exists()) file.readText() else ""
    }

    /**
     * Only directories with a numeric name and parsable progress appear in the map.
     */
    fun progress(): Map<Long, DocumentProgress> {
        val dirs = root.listFiles { file -> file.isDirectory }.orEmpty()
        return dirs.mapNotNull { dir ->
            dir.name.toLongOrNull()?.let { id -> readProgress(dir)?.let { progress -> id to progress } }
        }.toMap()
    }

    fun progressOf(id: Long): DocumentProgress? = readProgress(File(root, id.toString()))

    /**
     * Returns null without writing when the directory is absent. Otherwise this section's position
     * replaces its earlier entry, so saving section 1 at 20 over {0:50} gives {0:50, 1:20}.
     */
    fun saveProgress(id: Long, section: Int, index: Int): DocumentProgress? {
        val dir = File(root, id.toString())
        if (!dir.isDirectory) return null
        val safeIndex = index.coerceAtLeast(0)
        val previous = readProgress(dir)
        val progress = DocumentProgress(
            section = section,
            index = safeIndex,
            updatedAt = System.currentTimeMillis(),
            sections = previous?.sections.orEmpty() + (section to safeIndex)
        )
        // Write failures are swallowed, so the returned progress may differ from the file.
        runCatching {
            val sectionsJson = JSONObject().apply {
                progress.sections.forEach { (key, value) -> put(key.toString(), value) }
            }
            File(dir, PROGRESS_FILE).writeText(
                JSONObject()
                    .put("section", progress.section)
                    .put("index", progress.index)
                    .put("updatedAt", progress.updatedAt)
                    .put("sections", sectionsJson)
                    .toString()
            )
        }
        return progress
    }

    fun delete(id: Long) {
        File(root, id.toString()).deleteRecursively()
    }

    fun rename(id: Long, name: String, author: String): DocumentMeta? {
        val dir = File(root, id.toString())
        val current = readMeta(dir) ?: return null
        // A blank new name keeps the old one, while a blank author clears it.
        val updated = current.copy(name = name.trim().ifEmpty { current.name }, author = author.trim())
        return if (writeMeta(dir, updated)) updated else null
    }

    private fun readProgress(dir: File): DocumentProgress? {
        val file = File(dir, PROGRESS_FILE)
        if (!file.exists()) return null
        return runCatching {
            val json = JSONObject(file.readText())
            val section = json.optInt("section").coerceAtLeast(0)
            val index = json.optInt("index").coerceAtLeast(0)
            val sectionsJson = json.optJSONObject("sections")
            // Without a sections object the map falls back to the current section alone, and
            // non-integer keys are dropped.
            val sections = sectionsJson?.let { obj ->
                obj.keys().asSequence().mapNotNull { key ->
                    key.toIntOrNull()?.let { it to obj.optInt(key).coerceAtLeast(0) }
                }.toMap()
            } ?: mapOf(section to index)
            DocumentProgress(section, index, json.optLong("updatedAt"), sections)
        }.getOrNull()
    }

    fun writer(id: Long = System.currentTimeMillis()): DocumentWriter {
        // The directory is created before returning, so its id is already taken while the writer
        // fills it.
        val dir = File(root, freeId(id).toString()).apply { mkdirs() }
        return DocumentWriter(dir)
    }

    // First id at or after the candidate that has no directory yet.
    private fun freeId(candidate: Long): Long {
        var id = candidate
        while (File(root, id.toString()).exists()) id++
        return id
    }

    private fun readMeta(dir: File): DocumentMeta? {
        val metaFile = File(dir, "meta.json")
        if (!metaFile.exists()) return null
        return runCatching {
            val json = JSONObject(metaFile.readText())
            // A missing name, sections array or section title fails the whole read, while word
            // counts default to 0.
            val sectionsJson = json.getJSONArray("sections")
            val sections = (0 until sectionsJson.length()).map { i ->
                val section = sectionsJson.getJSONObject(i)
                SectionMeta(section.getString("title"), section.optInt("words"))
            }
            // A non-numeric directory name also makes this return null.
            DocumentMeta(
                id = dir.name.toLong(),
                name = json.getString("name"),
                sections = sections,
                addedAt = json.optLong("addedAt"),
                author = json.optString("author")
            )
        }.getOrNull()
    }
}
