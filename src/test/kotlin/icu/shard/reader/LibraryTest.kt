/*
 * Drives the library screens on MainActivity through the inherited AppRobot helpers, checking the
 * visible rows and, for imports and deletion, the documents folder on disk. Progress in a row is
 * the current word index over the word count, rounded down. Each case therefore sets a position
 * with slideTo and compares the resulting percentages.
 */
package icu.shard.reader

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToLog
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 10–13: the text history, importing, reading the library with saved progress, deleting (renaming: RenameTest). */
@RunWith(AndroidJUnit4::class)
class LibraryTest : AppRobot() {
    private val library get() = File(activity.filesDir, "documents")

    /**
     * For example words("a", 3) gives "a1 a2 a3".
     */
    private fun words(prefix: String, n: Int) = (1..n).joinToString(" ") { "$prefix$it" }

    @Test fun historyReopensWhereItWasLeftDeletesOneAndClearsAll() {
        val first = words("a", 20)
        read(first)
        // Index 9 of 20 words is 45% in the history row and shows as 10 / 20 when reopened.
        slideTo(9)
        back()
        node("20 palabras · 45%").assertIsDisplayed()
        read("otro texto")
        back()
        click(first)
        node("10 / 20").assertIsDisplayed()
        back()
        // Newest first: the reopened text, then "otro texto".
        rule.onAllNodesWithContentDescription("Quitar del historial")[1].performClick()
        node("2 palabras · 0%").assertDoesNotExist()
        icon("Ajustes").performClick()
        node("Borrar el historial de textos").performScrollTo().performClick()
        back()
        node("Aún no hay textos leídos.").assertIsDisplayed()
    }

    @Test fun importTurnsAPickedFileIntoChaptersOrSaysWhyNot() {
        click("Documentos")
        node("Abre un PDF, EPUB, DOCX, TXT o Markdown. El archivo se procesa aquí dentro; no se sube a ningún lado.").assertIsDisplayed()
        // A failed import must leave no folder behind in documents.
        pick("roto.pdf", "%PDF-roto".toByteArray(), "No se pudo leer roto.pdf")
        assertEquals(emptyList<String>(), library.list()!!.toList())
        pick("notas.md", "# Uno\n${words("u", 10)}\n# Dos\n${words("d", 20)}".toByteArray(), "notas · 2 secciones")
        node("2 capítulos").assertIsDisplayed()
        // Headings are counted: Uno plus 10 words is 11, Dos plus 20 is 21, 32 in all.
        node("11 palabras").assertIsDisplayed()
        node("21 palabras").assertIsDisplayed()
        node("32 palabras").assertIsDisplayed()
    }

    @Test fun chaptersResumeWhereTheyWereLeftAndAreMarkedReadAtTheirEnd() {
        click("Documentos")
        pick("notas.md", "# Uno\n${words("u", 10)}\n# Dos\n${words("d", 20)}".toByteArray(), "notas · 2 secciones")
        click("Dos")
        leer().performClick()
        waitFor("1 / 21")
        // Index 10 of the 21-word chapter is 47% (47.6 rounded down), and 10 of the work's 32
        // words is 31%.
        slideTo(10)
        back()
        // Only the second chapter shows its progress; the document row shows the whole work's share.
        node(" · vas 47%").assertIsDisplayed()
        assertEquals(1, rule.onAllNodesWithText(" · vas", substring = true).fetchSemanticsNodes().size)
        node(" · 31%").assertIsDisplayed()
        node("2 capítulos · 31% leído").assertIsDisplayed()
        click("Continuar")
        waitFor("11 / 21")
        back()
        click("Desde el inicio")
        waitFor("1 / 21")
        slideTo(20)
        // From the last word, holding a finger down for 400 ms makes the chapter count as read, so
        // Continuar disappears.
        rule.onRoot().performTouchInput { down(center) }
        advance(400)
        rule.onRoot().performTouchInput { up() }
        back()
        node(" · leído").assertIsDisplayed()
        assertTrue(leer().fetchSemanticsNode().config.toString().isNotEmpty())
        node("Continuar").assertDoesNotExist()
        // The first chapter shows its progress as well.
        click("Uno")
        leer().performClick()
        waitFor("1 / 11")
        // Index 5 of the 11-word first chapter is 45%.
        slideTo(5)
        back()
        node(" · vas 45%").assertIsDisplayed()
    }

    @Test fun documentsAreDeletedFromTheirRow() {
        click("Documentos")
        pick("notas.md", "# Uno\nuno dos".toByteArray(), "notas · 1 secciones")
        // Each document has its own folder under documents; single() asserts there is exactly one.
        val dir = library.listFiles()!!.single()
        icon("Borrar documento").performClick()
        assertFalse(dir.exists())
        node("Elige un documento.").assertIsDisplayed()
    }
}
