/*
 * Writes each non-blank section's trimmed text to a file named by its index and records its title
 * and word count; finish saves metadata built from those records, and abort deletes the directory.
 */
package icu.shard.reader.docs

import java.io.File
import java.io.IOException

/** Builds one document section by section straight onto disk; [finish] seals it. */
class DocumentWriter(private val dir: File) {
    private val sections = mutableListOf<SectionMeta>()
    var title: String? = null
    var author: String = ""

    val sectionCount: Int get() = sections.size

    @Throws(IOException::class)
    fun add(title: String, text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        // The file is written before the section is recorded, so a failed write leaves the count
        // unchanged and the next add reuses the same name.
        File(dir, "${sections.size}.txt").writeText(clean)
        sections += SectionMeta(title, countWords(clean))
    }

    val isEmpty: Boolean get() = sections.isEmpty()

    @Throws(IOException::class)
    fun finish(name: String): DocumentMeta {
        // The id is parsed from the directory name, which must therefore be numeric.
        val meta = DocumentMeta(
            id = dir.name.toLong(),
            name = title?.trim()?.takeIf(String::isNotEmpty) ?: name,
            sections = sections.toList(),
            addedAt = System.currentTimeMillis(),
            author = author.trim(),
        )
        if (!writeMeta(dir, meta)) throw IOException("meta.json not written in $dir")
        return meta
    }

    fun abort() {
        dir.deleteRecursively()
    }
}
