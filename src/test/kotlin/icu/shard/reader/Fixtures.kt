/*
 * Builds small, well-formed PDF, EPUB and DOCX files as byte arrays, plus a cache-file Uri for
 * them, so import code runs without real documents. The PDF is assembled as text. Each object's
 * offset is taken from the builder's length before that object is appended, which lets the
 * cross-reference table point at it. The two zip formats share one helper that opens and closes a
 * ZipOutputStream and another that writes one text entry. Strings are inserted without XML
 * escaping, so callers pass entities such as &amp; exactly as they should appear in the markup.
 */
package icu.shard.reader

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Documents built in memory for the import tests: a PDF, an EPUB and a DOCX, and files to pick. */
object Fixtures {
    /** Writes [bytes] to the cache as [name] and gives its file Uri, as a picker would give a Uri. */
    fun file(context: Context, name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    /** A PDF with one page per entry, each line in Helvetica, and Title/Author in its information. */
    fun pdf(pages: List<List<String>>, title: String, author: String): ByteArray {
        // Object numbers are fixed by position: 1 is the catalog, 2 the page tree, page i is 3+2i
        // with its content at 4+2i, then come the font and the information dictionary. For two
        // pages that gives pages 3 and 5, contents 4 and 6, font 7 and info 8.
        val fontObj = 3 + 2 * pages.size
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>")
        objs += "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 2 * it} 0 R" }}] /Count ${pages.size} >>"
        // A page with no lines still gets a content stream holding only the text-object operators,
        // which gives a PDF with no text.
        pages.forEachIndexed { i, lines ->
            val content = lines.joinToString("", "BT /F1 12 Tf 14 TL 72 770 Td\n", "ET") { "(${esc(it)}) Tj T*\n" }
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 $fontObj 0 R >> >> /Contents ${4 + 2 * i} 0 R >>"
            // /Length counts characters, which equals the encoded byte count for the same reason
            // the offsets below do.
            objs += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        objs += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        // The information dictionary is the last object, so its number equals objs.size, which the
        // trailer's /Info uses.
        objs += "<< /Title (${esc(title)}) /Author (${esc(author)}) >>"
        val out = StringBuilder("%PDF-1.4\n")
        // Text is encoded as ISO-8859-1, one byte per character, so these builder lengths double
        // as byte offsets.
        val offsets = objs.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        // Entry 0 is the required free entry, hence a size of objs.size + 1; every entry is
        // exactly 20 bytes, spaces and newline included.
        out.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R /Info ${objs.size} 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** An EPUB 3 whose chapters are (heading or null, body) pairs; a chapter without heading has only a <title>. */
    fun epub(title: String, creator: String, chapters: List<Pair<String?, String>>): ByteArray = zip { z ->
        val mimetype = "application/epub+zip".toByteArray()
        // The mimetype entry goes first and uncompressed; a STORED entry needs its size,
        // compressed size and CRC set before writing, or ZipOutputStream rejects it.
        z.putNextEntry(ZipEntry("mimetype").apply {
            method = ZipEntry.STORED; size = mimetype.size.toLong(); compressedSize = size
            crc = CRC32().apply { update(mimetype) }.value
        })
        z.write(mimetype)
        // The container's full-path must match the OEBPS/content.opf entry written next.
        put(z, "META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
        val items = chapters.indices.joinToString("") { """<item id="c$it" href="c$it.xhtml" media-type="application/xhtml+xml"/>""" }
        val spine = chapters.indices.joinToString("") { """<itemref idref="c$it"/>""" }
        put(z, "OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:creator>$creator</dc:creator></metadata><manifest>$items</manifest><spine>$spine</spine></package>""")
        // Each chapter's <title> is "Título i", the fallback for a chapter without heading; a
        // given heading becomes an <h1> before the body paragraph.
        chapters.forEachIndexed { i, (heading, body) ->
            put(z, "OEBPS/c$i.xhtml", """<?xml version="1.0"?><!DOCTYPE html><html xmlns="http://www.w3.org/1999/xhtml"><head><title>Título $i</title><style>p { margin: 0 }</style></head><body>${heading?.let { "<h1>$it</h1>" } ?: ""}<p>$body</p></body></html>""")
        }
    }

    /** A DOCX: paragraphs as (style or null, text), with dc:title and dc:creator in docProps/core.xml. */
    fun docx(title: String, creator: String, paragraphs: List<Pair<String?, String>>): ByteArray = zip { z ->
        put(z, "[Content_Types].xml", """<?xml version="1.0"?><Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Default Extension="xml" ContentType="application/xml"/></Types>""")
        // A non-null style is written as the paragraph's pStyle and null leaves a plain paragraph;
        // xml:space preserve keeps leading and trailing blanks.
        val body = paragraphs.joinToString("") { (style, text) ->
            "<w:p>${style?.let { """<w:pPr><w:pStyle w:val="$it"/></w:pPr>""" } ?: ""}<w:r><w:t xml:space=\"preserve\">$text</w:t></w:r></w:p>"
        }
        put(z, "word/document.xml", """<?xml version="1.0"?><w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>$body</w:body></w:document>""")
        put(z, "docProps/core.xml", """<?xml version="1.0"?><cp:coreProperties xmlns:cp="http://schemas.openxmlformats.org/package/2006/metadata/core-properties" xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:creator>$creator</dc:creator></cp:coreProperties>""")
    }

    /**
     * use closes the stream before toByteArray runs, so the central directory is written and the
     * bytes form a complete archive.
     */
    private fun zip(write: (ZipOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { bytes -> ZipOutputStream(bytes).use(write) }.toByteArray()

    private fun put(z: ZipOutputStream, name: String, text: String) {
        // Entries take the default deflate method with UTF-8 text; putNextEntry also closes any
        // entry still open, such as the mimetype one.
        z.putNextEntry(ZipEntry(name))
        z.write(text.toByteArray())
        z.closeEntry()
    }

    /**
     * Backslashes are doubled first, so the backslash added before each parenthesis is not itself
     * doubled.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
}
