/*
 * Shows DocumentsPane on its own, fed from a real DocumentsViewModel, renames a document through
 * its dialog, and checks both the screen and the meta.json file on disk. The document is written
 * with DocumentLibrary before the view model is built. The pane is recomposed from the view
 * model's state flow, so the new name and author appear once the save goes through.
 */
package icu.shard.reader

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.shard.reader.docs.DocumentLibrary
import icu.shard.reader.docs.DocumentsViewModel
import icu.shard.reader.ui.DocumentsPane
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job 13's rename dialog, on the documents pane joined to the real view model and library. Under
 * Robolectric a dialog with text fields, opened after the screen's content switched (as the tabs
 * switch it), never lets Compose go idle, so the pane is shown on its own here; deleting goes
 * through MainActivity in LibraryTest.
 */
@RunWith(AndroidJUnit4::class)
class RenameTest {
    @get:Rule val rule = createComposeRule()

    @Test fun theRenameDialogChangesNameAndAuthorOnDisk() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // The writer adds one section and finish names the document "notas", giving the id of its
        // folder.
        val id = DocumentLibrary(File(app.filesDir, "documents")).writer().apply { add("Uno", "uno dos") }.finish("notas").id
        val vm = DocumentsViewModel(app)
        rule.setContent {
            // Collecting ui as state recomposes the pane after rename updates it.
            val state by vm.ui.collectAsState()
            DocumentsPane(state, true, {}, vm::select, vm::selectSection, vm::delete, vm::rename, {}, {})
        }
        rule.onNodeWithContentDescription("Cambiar nombre y autor").performClick()
        rule.onNodeWithText("Nombre y autor").assertIsDisplayed()
        // Each field is found by a text it carries: the current name "notas", and "Autor" for the
        // author field.
        rule.onNode(hasSetTextAction() and hasText("notas")).performTextReplacement("Mis notas")
        rule.onNode(hasSetTextAction() and hasText("Autor")).performTextReplacement("Yo")
        rule.onNodeWithText("Guardar").performClick()
        rule.onNodeWithText("Mis notas").assertIsDisplayed()
        rule.onNodeWithText("Yo").assertIsDisplayed()
        // The rename is checked on disk too: meta.json in the document's folder holds name and
        // author.
        val meta = JSONObject(File(app.filesDir, "documents/$id/meta.json").readText())
        assertEquals("Mis notas" to "Yo", meta.getString("name") to meta.getString("author"))
    }
}
