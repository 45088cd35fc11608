/*
 * Runs DocumentsViewModel.import on generated files and checks what lands in the library: section
 * titles, word counts, author, the stored text of each section and the status message. Each import
 * starts from a cache-file Uri. It is then awaited by idling the Robolectric main looper until the
 * view model stops reporting that it is importing. Section text is read straight from the library
 * folder, one numbered .txt file per section.
 */
package icu.shard.reader

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.shard.reader.docs.DocumentMeta
import icu.shard.reader.docs.DocumentsViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 11's rules: each format becomes a document of chapters; a failed import leaves nothing behind. */
@RunWith(AndroidJUnit4::class)
class ImportTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = DocumentsViewModel(app)
    private val library = File(app.filesDir, "documents")

    /** Imports [bytes] as [name] the way the picker hands a file over, and waits for the outcome. */
    private fun import(name: String, bytes: ByteArray): String? {
        vm.import(Fixtures.file(app, name, bytes))
        // The loop idles the main looper so posted results arrive, and sleeps 5 ms between turns;
        // after 20 seconds it returns whatever message is set.
        val deadline = System.currentTimeMillis() + 20_000
        while (vm.ui.value.importing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return vm.ui.value.message
    }

    /**
     * single() fails unless the library holds exactly one document.
     */
    private fun only(): DocumentMeta = vm.ui.value.documents.single()
    /**
     * Section n of the only document is stored as <library>/<id>/<n>.txt.
     */
    private fun text(section: Int) = File(File(library, only().id.toString()), "$section.txt").readText()

    @Test fun pdfPageTextWithItsInformation() {
        // Both pages end up in one section, "Parte 1", and the message uses the PDF's Title rather
        // than the file name.
        val message = import("libro.pdf", Fixtures.pdf(listOf(listOf("Primera página (uno)."), listOf("Segunda página, café.")), "El libro", "Ana Autora"))
        assertEquals("El libro · 1 secciones", message)
        assertEquals(listOf("Parte 1"), only().sections.map { it.title })
        assertEquals("Ana Autora", only().author)
        assertTrue(text(0), text(0).contains("Primera página (uno)."))
        assertTrue(text(0), text(0).contains("Segunda página, café."))
        assertEquals(1f, vm.ui.value.progress)
        assertEquals(only().id, vm.ui.value.selectedDocument)
    }

    @Test fun epubChapterPerSpineItemTitledByHeadingOrTitle() {
        val epub = Fixtures.epub("Viaje", "Luis", listOf("Uno" to "Había&nbsp;una vez.", null to "Sin encabezado aquí.", "Tres &amp; fin" to "Fin."))
        assertEquals("Viaje · 3 secciones", import("viaje.epub", epub))
        assertEquals(listOf("Uno", "Título 1", "Tres & fin"), only().sections.map { it.title })
        // Headings count as words and &nbsp; becomes a space: Uno + Había una vez. = 4, Sin
        // encabezado aquí. = 3, Tres & fin + Fin. = 4.
        assertEquals(listOf(4, 3, 4), only().sections.map { it.words })
        assertEquals("Luis", only().author)
        assertEquals("Uno\n\nHabía una vez.", text(0))
        assertEquals("Sin encabezado aquí.", text(1))
    }

    @Test fun docxSplitsAtHeadingParagraphs() {
        // Text before the first heading forms the "Inicio" section; paragraphs styled Heading1 and
        // Ttulo1 each start a new one, and a section file joins heading and body with a blank
        // line.
        val docx = Fixtures.docx("Informe", "Eva", listOf(null to "Antes de todo.", "Heading1" to "Uno", null to "Texto uno.", "Ttulo1" to "Dos", null to "Texto dos."))
        assertEquals("Informe · 3 secciones", import("informe.docx", docx))
        assertEquals(listOf("Inicio", "Uno", "Dos"), only().sections.map { it.title })
        assertEquals("Eva", only().author)
        assertEquals("Dos\n\nTexto dos.", text(2))
    }

    @Test fun markdownSplitsAtHashHeadingsAndIsNamedAfterTheFile() {
        // Without a title inside, the name is the file name without extension, and the trailing
        // hashes of "## Dos ##" are dropped from the title.
        assertEquals("notas · 3 secciones", import("notas.md", "Prólogo breve.\n# Uno\nTexto uno.\n## Dos ##\nTexto dos.".toByteArray()))
        assertEquals(listOf("Inicio", "Uno", "Dos"), only().sections.map { it.title })
        // Markdown sections keep the file's single line break between heading and text.
        assertEquals("Dos\nTexto dos.", text(2))
    }

    @Test fun textIsCutIntoPartsOfAboutAThousandWords() {
        val paragraph = (1..600).joinToString(" ") { "w$it" }
        // Two paragraphs of 600 words make 1200; the cut falls at the paragraph break, giving 600
        // and 600 rather than 1000 and 200.
        assertEquals("largo · 2 secciones", import("largo.txt", "$paragraph\n\n$paragraph".toByteArray()))
        assertEquals(listOf("Parte 1" to 600, "Parte 2" to 600), only().sections.map { it.title to it.words })
    }

    @Test fun failuresSayWhyAndLeaveNothingBehind() {
        // Each import fails differently: an unknown extension, bytes that are not a PDF, a DOCX
        // zip named .epub, whitespace only, and a PDF page with no text.
        assertEquals("hoja.odt: formato no admitido (PDF, EPUB, DOCX, TXT o Markdown)", import("hoja.odt", ByteArray(3)))
        assertEquals("No se pudo leer roto.pdf", import("roto.pdf", "no es un pdf".toByteArray()))
        assertEquals("No se pudo leer roto.epub", import("roto.epub", Fixtures.docx("a", "b", listOf(null to "c"))))
        assertEquals("vacio.txt no tiene texto", import("vacio.txt", " \n\n ".toByteArray()))
        assertEquals("imagen.pdf no tiene texto", import("imagen.pdf", Fixtures.pdf(listOf(emptyList()), "", "")))
        assertTrue(vm.ui.value.documents.isEmpty())
        // list()!! also requires the documents folder to exist; it must be empty after all five
        // failures.
        assertEquals(emptyList<String>(), library.list()!!.toList())
    }
}
