/*
 * Converts a picked content URI into a library document on the IO dispatcher. The format is taken
 * from the file extension, falling back to the MIME type, and the whole file is read into memory.
 * Each format's reader fills a DocumentWriter with titled sections: PDF and plain text as numbered
 * blocks, EPUB by spine chapter, DOCX and Markdown by heading. Progress is reported as a fraction
 * along the way. The writer is finished only when it holds text. An empty result or any exception
 * aborts it, and cancellation is rethrown after the abort.
 */
package icu.shard.reader.docs

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Html
import android.util.Xml
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/** Turns a picked file into a library document, one section per chapter, off the main thread. */
object DocumentImporter {

    private enum class Kind { PDF, EPUB, DOCX, TEXT, MARKDOWN }

    /**
     * Captures the heading text without the hashes, surrounding spaces or closing hashes, so "##
     * Uno ##" gives "Uno". "#tag" has no whitespace after the hashes and is not a heading.
     */
    private val MARKDOWN_HEADING = Regex("^#{1,6}\\s+(.*?)\\s*#*\\s*$")

    suspend fun import(context: Context, uri: Uri, library: DocumentLibrary, onProgress: (Float) -> Unit): ImportResult =
        withContext(Dispatchers.IO) {
            val fileName = displayName(context, uri)
            // An unsupported format returns before any writer exists, so there is nothing to
            // abort.
            val kind = kindOf(fileName, context.contentResolver.getType(uri))
                ?: return@withContext ImportResult.Failed("$fileName: formato no admitido (PDF, EPUB, DOCX, TXT o Markdown)")
            // Created outside try so the catch block can abort it.
            val writer = library.writer()
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IOException("no stream for $uri")
                when (kind) {
                    Kind.PDF -> readPdf(context, bytes, writer, onProgress)
                    Kind.EPUB -> readEpub(bytes, writer, onProgress)
                    Kind.DOCX -> readDocx(bytes, writer, onProgress)
                    Kind.MARKDOWN -> addAll(writer, splitMarkdown(bytes.decodeToString()), onProgress)
                    Kind.TEXT -> addBlocks(writer, bytes.decodeToString())
                }
                if (writer.isEmpty) {
                    writer.abort()
                    return@withContext ImportResult.Failed("$fileName no tiene texto")
                }
                // Reached only on success. It also completes progress for plain text, whose reader
                // reports none of its own.
                onProgress(1f)
                // The title is the name without its last extension, so "Libro.v2.epub" gives
                // "Libro.v2". A name like ".txt" leaves a blank stem, and the full name is used
                // instead.
                ImportResult.Ok(writer.finish(fileName.substringBeforeLast('.').ifBlank { fileName }))
            } catch (e: Exception) {
                // Nothing of a failed or cancelled import stays in the library.
                writer.abort()
                // Rethrowing keeps coroutine cancellation working. Every other exception becomes a
                // Failed result carrying the file name.
                if (e is CancellationException) throw e
                ImportResult.Failed("No se pudo leer $fileName")
            }
        }

    /**
     * A failed query or an empty cursor falls back to the URI's last path segment, and then to
     * "documento".
     */
    private fun displayName(context: Context, uri: Uri): String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "documento"

    /**
     * The extension wins over the MIME type, so "notas.md" served as text/plain becomes MARKDOWN.
     * A name without a dot yields an empty extension and leaves the choice to the MIME type.
     */
    private fun kindOf(fileName: String, mime: String?): Kind? =
        when (fileName.substringAfterLast('.', "").lowercase()) {
            "pdf" -> Kind.PDF
            "epub" -> Kind.EPUB
            "docx" -> Kind.DOCX
            "txt" -> Kind.TEXT
            "md", "markdown" -> Kind.MARKDOWN
            else -> when (mime) {
                "application/pdf" -> Kind.PDF
                "application/epub+zip" -> Kind.EPUB
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> Kind.DOCX
                "text/plain" -> Kind.TEXT
                "text/markdown", "text/x-markdown" -> Kind.MARKDOWN
                else -> null
            }
        }

    /** Text without structure: blocks of about [WORDS_PER_SECTION] words, "Parte N". */
    private fun addBlocks(writer: DocumentWriter, text: String) {
        splitIntoBlocks(text).forEachIndexed { i, block -> writer.add("Parte ${i + 1}", block) }
    }

    private fun addAll(writer: DocumentWriter, sections: List<Pair<String, String>>, onProgress: (Float) -> Unit) {
        sections.forEachIndexed { i, (title, text) ->
            writer.add(title, text)
            // Three sections report 1/3, 2/3 and then 1. An empty list never enters the loop, so
            // there is no division by zero.
            onProgress((i + 1f) / sections.size)
        }
    }

    private fun readPdf(context: Context, bytes: ByteArray, writer: DocumentWriter, onProgress: (Float) -> Unit) {
        // Pages are extracted one at a time so progress can be reported per page. They are joined
        // with a blank line and then cut into blocks like plain text.
        PDFBoxResourceLoader.init(context)
        val text = PDDocument.load(bytes).use { doc ->
            doc.documentInformation?.let { info ->
                writer.title = info.title
                writer.author = info.author.orEmpty()
            }
            val stripper = PDFTextStripper()
            (1..doc.numberOfPages).joinToString("\n\n") { page ->
                stripper.startPage = page
                stripper.endPage = page
                stripper.getText(doc).also { onProgress(page.toFloat() / doc.numberOfPages) }
            }
        }
        addBlocks(writer, text)
    }

    /** Markdown split at `#` headings; text before the first heading is a section of its own. */
    private fun splitMarkdown(text: String): List<Pair<String, String>> {
        val sections = mutableListOf<Pair<String, StringBuilder>>()
        for (line in text.lines()) {
            val heading = MARKDOWN_HEADING.find(line)?.groupValues?.get(1)
            // For "hola\n# A\nx" this gives ("Inicio", "hola\n") and ("A", "A\nx\n"): the heading
            // text stays as the first line of its own body. Text that starts with a heading gets
            // no "Inicio" section.
            if (heading != null || sections.isEmpty()) sections += (heading ?: "Inicio") to StringBuilder()
            sections.last().second.append(heading ?: line).append('\n')
        }
        return sections.map { (title, body) -> title to body.toString() }
    }

    private fun unzip(bytes: ByteArray): Map<String, ByteArray> =
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.associate { it.name to zip.readBytes() }
        }

    /** Walks an XML document, handing each start tag (local name, parser) and each text run on. */
    private fun parseXml(bytes: ByteArray, onStart: (String, XmlPullParser) -> Unit = { _, _ -> }, onText: (String, String) -> Unit = { _, _ -> }, onEnd: (String) -> Unit = {}) {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(ByteArrayInputStream(bytes), null)
        // Holds the local name of the latest start tag and is cleared at each end tag, so text
        // after a closing tag is reported with an empty tag. Namespace processing is off, so
        // prefixes are stripped by hand.
        var tag = ""
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> { tag = parser.name.substringAfter(':'); onStart(tag, parser) }
                XmlPullParser.TEXT -> onText(tag, parser.text)
                XmlPullParser.END_TAG -> { onEnd(parser.name.substringAfter(':')); tag = "" }
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    /**
     * Matches by local name with any prefix ignored, and returns the first matching attribute.
     */
    private fun XmlPullParser.attr(name: String): String? =
        (0 until attributeCount).firstOrNull { getAttributeName(it).substringAfter(':') == name }?.let(::getAttributeValue)

    /** dc:title and dc:creator of an OPF package or a DOCX core.xml. */
    private fun readMetadata(bytes: ByteArray?, writer: DocumentWriter) {
        bytes ?: return
        // The first non-blank title and creator win; later dc:title or dc:creator elements are
        // ignored once a value is set.
        parseXml(bytes, onText = { tag, text ->
            if (tag == "title" && writer.title.isNullOrBlank()) writer.title = text.trim()
            if (tag == "creator" && writer.author.isBlank()) writer.author = text.trim()
        })
    }

    private fun readEpub(bytes: ByteArray, writer: DocumentWriter, onProgress: (Float) -> Unit) {
        val files = unzip(bytes)
        var opfPath = ""
        // Only the first rootfile is used. A missing container or OPF makes getValue throw, which
        // import reports as a failure.
        parseXml(files.getValue("META-INF/container.xml"), onStart = { tag, parser ->
            if (tag == "rootfile" && opfPath.isEmpty()) opfPath = parser.attr("full-path").orEmpty()
        })
        val opf = files.getValue(opfPath)
        readMetadata(opf, writer)
        val hrefs = mutableMapOf<String, String>()
        val spine = mutableListOf<String>()
        parseXml(opf, onStart = { tag, parser ->
            if (tag == "item") hrefs[parser.attr("id").orEmpty()] = parser.attr("href").orEmpty()
            if (tag == "itemref") spine += parser.attr("idref").orEmpty()
        })
        // Hrefs are relative to the OPF's folder. With "OEBPS/content.opf" and href
        // "ch%201.xhtml#s", the lookup key becomes "OEBPS/ch 1.xhtml". Spine ids with no manifest
        // item or no file are skipped.
        val dir = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
        val chapters = spine.mapNotNull { id ->
            val href = Uri.decode(hrefs[id]?.substringBefore('#') ?: return@mapNotNull null)
            files[dir + href]?.decodeToString()
        }
        addAll(writer, chapters.mapIndexed { i, html -> chapterOf(html, i + 1) }, onProgress)
    }

    /** An XHTML chapter as (title, text): titled by its first heading, else its <title>. */
    private fun chapterOf(html: String, number: Int): Pair<String, String> {
        fun find(pattern: String) = Regex(pattern, setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.get(1)?.let(::htmlText)?.takeIf { it.isNotBlank() }
        // The first non-blank heading is preferred, then <title>, then a numbered fallback such as
        // "Capítulo 3".
        val title = find("<h[1-6][^>]*>(.*?)</h[1-6]>") ?: find("<title[^>]*>(.*?)</title>") ?: "Capítulo $number"
        // Head, script and style blocks are removed first, so the page title and code do not end
        // up in the reading text.
        val body = Regex("<head.*?</head>|<script.*?</script>|<style.*?</style>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .replace(html, "")
        return title to htmlText(body)
    }

    // Html drops the markup and decodes every entity; U+FFFC stands for images, and no-break spaces
    // still part words.
    private fun htmlText(html: String): String =
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace('\uFFFC', ' ').replace('\u00A0', ' ').trim()

    private fun readDocx(bytes: ByteArray, writer: DocumentWriter, onProgress: (Float) -> Unit) {
        val files = unzip(bytes)
        readMetadata(files["docProps/core.xml"], writer)
        val sections = mutableListOf<Pair<String, StringBuilder>>()
        val paragraph = StringBuilder()
        var heading = false
        parseXml(files.getValue("word/document.xml"), onStart = { tag, parser ->
            when (tag) {
                "pStyle" -> heading = Regex("(?i)^(heading|t[ií]?tulo)").containsMatchIn(parser.attr("val").orEmpty())
                "tab" -> paragraph.append(' ')
                "br" -> paragraph.append('\n')
            }
        }, onText = { tag, text -> if (tag == "t") paragraph.append(text) }, onEnd = { tag ->
            if (tag == "p") {
                val line = paragraph.toString().trim()
                if (line.isNotEmpty()) {
                    // A heading paragraph opens a section; text before the first one is a section too.
                    if (heading || sections.isEmpty()) sections += (if (heading) line else "Inicio") to StringBuilder()
                    // Paragraphs are separated by a blank line. Empty paragraphs are dropped, but
                    // they still reset heading, so an empty heading paragraph opens no section.
                    sections.last().second.append(line).append("\n\n")
                }
                paragraph.setLength(0)
                heading = false
            }
        })
        addAll(writer, sections.map { (title, body) -> title to body.toString() }, onProgress)
    }
}
