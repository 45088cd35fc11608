/*
 * Stores the input screen's arguments and its three changed masks in one object that implements
 * (Composer, Int) -> Unit, so a single block can run the screen again. invoke forwards them all to
 * restartInputScreen, and nothing is recomputed between calls.
 */
package icu.shard.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import icu.shard.reader.docs.DocumentsUiState

/** Holds the input screen's arguments so the screen can be run again with a given composer. */
class InputScreenLambda(
    val text: String,
    val onTextChange: (String) -> Unit,
    val items: List<Any?>,
    val enabled: Boolean,
    val readOnly: Boolean,
    val onItemSelected: (Any?) -> Unit,
    val uiState: DocumentsUiState,
    val onBack: () -> Unit,
    val onOpenDocument: (Any?) -> Unit,
    val onDeleteDocument: (Any?) -> Unit,
    val onRenameDocument: (Any?) -> Unit,
    val content: @Composable (Any?) -> Unit,
    val onPaste: () -> Unit,
    val onClear: () -> Unit,
    val onImport: () -> Unit,
    val onSpeedChange: (Any?) -> Unit,
    val onFontSizeChange: (Any?) -> Unit,
    val onStartReading: () -> Unit,
    val onShowSettings: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * Every captured argument, including the three changed masks, is passed through unchanged and
     * in the stored order. Only the composer and the force value come from the caller, so each
     * restart reuses the arguments from the first call.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Many parameters share a type: the plain () -> Unit callbacks, the (Any?) -> Unit
        // callbacks and the three Int masks. The compiler would accept a swapped pair, so this
        // positional order has to stay in step with restartInputScreen's parameter list.
        return restartInputScreen(text, onTextChange, items, enabled, readOnly, onItemSelected, uiState, onBack, onOpenDocument, onDeleteDocument, onRenameDocument, content, onPaste, onClear, onImport, onSpeedChange, onFontSizeChange, onStartReading, onShowSettings, modifier, changed, changed1, changed2, composer, force)
    }
}
