/*
 * Builds the reader's input screen: a header, a pair of mode tabs, and either a free-text editor
 * with word count, paste, clear, history and read actions, or a documents pane. InputScreen reads
 * the device orientation once and picks the arrangement from it. In landscape a side rail holds
 * the header controls. In portrait a header row sits above the tabs. All text, mode and document
 * state stays with the caller and comes in through parameters. Every user action goes straight
 * back out through the matching callback, so nothing here keeps its own copy of that state.
 */
package icu.shard.reader.ui

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icu.shard.reader.R
import icu.shard.reader.docs.DocumentsUiState
import icu.shard.reader.history.HistoryEntry

@Composable
fun InputScreen(
    text:            String,
    onTextChange:    (String) -> Unit,
    history:         List<HistoryEntry>,
    showingDark:     Boolean,
    documentsMode:   Boolean,
    onModeChange:    (Boolean) -> Unit,
    documents:       DocumentsUiState,
    onOpenFile:      () -> Unit,
    onSelectDocument: (Long) -> Unit,
    onSelectSection: (Int) -> Unit,
    onDeleteDocument: (Long) -> Unit,
    onRenameDocument: (Long, String, String) -> Unit,
    onReadDocument:  () -> Unit,
    onReadDocumentFromStart: () -> Unit,
    onRead:          () -> Unit,
    onOpenHistory:   (HistoryEntry) -> Unit,
    onDeleteHistory: (HistoryEntry) -> Unit,
    onToggleTheme:   () -> Unit,
    onOpenSettings:  () -> Unit,
    modifier:        Modifier = Modifier,
) {
    // The orientation comes from the current configuration, so a rotation recomposes this screen
    // and switches between the Row and Column arrangements below.
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Portrait adds the cutout bounds to its horizontal padding, while landscape hands them to
    // TitleRail instead.
    val cutoutBounds = rememberCutoutBounds()
    // The pane is a lambda that takes a Modifier so each arrangement can pass Modifier.weight(1f)
    // from its own Column scope; the chosen pane then fills whatever height is left below the
    // tabs.
    val content: @Composable (Modifier) -> Unit = { mod ->
        if (documentsMode) {
            // DocumentsPane gets its arguments by position, and the second one is the inverse of
            // isLandscape, so their order must match its signature exactly.
            DocumentsPane(
                documents,
                !isLandscape,
                onOpenFile,
                onSelectDocument,
                onSelectSection,
                onDeleteDocument,
                onRenameDocument,
                onReadDocument,
                onReadDocumentFromStart,
                mod,
            )
        } else {
            FreeText(
                text = text,
                onTextChange = onTextChange,
                history = history,
                isLandscape = isLandscape,
                onRead = onRead,
                onOpenHistory = onOpenHistory,
                onDeleteHistory = onDeleteHistory,
                modifier = mod,
            )
        }
    }

    if (isLandscape) {
        Row(modifier = modifier.fillMaxSize()) {
            TitleRail(
                showingDark,
                cutoutBounds,
                onToggleTheme,
                onOpenSettings,
            )
            // imePadding comes before the fixed padding, so the keyboard inset shrinks the column
            // first and the 8 and 14 dp margins are kept inside it.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .imePadding().padding(
                        top = 8.dp,
                        end = 14.dp,
                        bottom = 8.dp,
                    ),
            ) {
                ModeTabs(documentsMode, onModeChange)
                Spacer(Modifier.height(6.dp))
                content(Modifier.weight(1f))
            }
        }
    } else {
        // The start and end padding is the cutout inset plus 18 dp; with a 24 dp left cutout, for
        // example, the start padding becomes 42 dp.
        Column(
            modifier = modifier.fillMaxSize()
                .imePadding()
                .padding(start = cutoutBounds.left + 18.dp, top = 12.dp, end = cutoutBounds.right + 18.dp, bottom = 12.dp),
        ) {
            PortraitHeader(
                dark = showingDark,
                onToggleTheme = onToggleTheme,
                onOpenSettings = onOpenSettings,
            )
            Spacer(Modifier.height(10.dp))
            ModeTabs(documentsMode, onModeChange)
            Spacer(Modifier.height(8.dp))
            content(Modifier.weight(1f))
        }
    }
}

/**
 * Each tab sends a fixed value rather than toggling, so tapping the tab that is already selected
 * calls onModeChange with the current mode again.
 */
@Composable
private fun ModeTabs(documentsMode: Boolean, onModeChange: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ModeTab("Texto libre", !documentsMode) { onModeChange(false) }
        ModeTab("Documentos", documentsMode) { onModeChange(true) }
    }
}

/**
 * A selected tab uses the primary color in bold; an unselected one uses onSurfaceVariant at normal
 * weight, and both use 13 sp.
 */
@Composable
internal fun ModeTab(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            label,
            color = if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun FreeText(
    text: String,
    onTextChange: (String) -> Unit,
    history: List<HistoryEntry>,
    isLandscape: Boolean,
    onRead: () -> Unit,
    onOpenHistory: (HistoryEntry) -> Unit,
    onDeleteHistory: (HistoryEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current

    // Splitting on whitespace runs leaves empty pieces at the ends, which the isNotBlank filter
    // drops. For example, "  hola  mundo " splits into "", "hola", "mundo", "" and counts 2, while
    // an empty text counts 0. The count is recomputed only when text changes.
    val wordCount = remember(text) {
        text.split(Regex("\\s+")).count { it.isNotBlank() }
    }
    // Appends the clipboard text after a blank line, or replaces blank input
    val onPaste: () -> Unit = {
        clipboard.getText()?.text?.let { pasted ->
            onTextChange(if (text.isNotBlank()) "$text\n\n$pasted" else pasted)
        }
    }
    // The clear button checks emptiness but the read button checks blankness, so text made only of
    // spaces can be cleared but not read.
    val hasText = text.isNotEmpty()

    if (isLandscape) {
        Row(modifier = modifier.fillMaxSize()) {
            // The editor column takes half of the row's width, and the history column's weight
            // gives it all the remaining width.
            Column(modifier = Modifier.fillMaxWidth(0.5f).fillMaxHeight()) {
                TextBox(text, onTextChange, Modifier.weight(1f))
                Spacer(Modifier.height(4.dp))
                Actions(wordCount, hasText, onPaste = onPaste, onClear = { onTextChange("") })
            }
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                HistorySection(
                    history = history,
                    onOpenHistory = onOpenHistory,
                    onDeleteHistory = onDeleteHistory,
                    modifier = Modifier.weight(1f),
                )
                ReadButton(text.isNotBlank(), 48.dp, onRead)
            }
        }
    } else {
        Column(modifier = modifier.fillMaxSize()) {
            TextBox(text, onTextChange, Modifier.weight(1f))
            Spacer(Modifier.height(4.dp))
            Actions(wordCount, hasText, onPaste = onPaste, onClear = { onTextChange("") })
            // In portrait the history is capped at 168 dp, so the text box, weighted at 1f, keeps
            // every remaining pixel of height.
            HistorySection(
                history = history,
                onOpenHistory = onOpenHistory,
                onDeleteHistory = onDeleteHistory,
                modifier = Modifier.heightIn(max = 168.dp),
            )
            Spacer(Modifier.height(8.dp))
            // The read button is 56 dp tall here and 48 dp in landscape; in both it stays disabled
            // while the text is blank.
            ReadButton(text.isNotBlank(), 56.dp, onRead)
        }
    }
}

@Composable
private fun TextBox(text: String, onTextChange: (String) -> Unit, modifier: Modifier) {
    val accent = MaterialTheme.colorScheme.secondary
    // The transformation is rebuilt only when the secondary color changes, for example after a
    // theme switch, not on every keystroke.
    val visualTransformation = remember(accent) { OrpVisualTransformation(accent) }
    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = InputScreenLabels.placeholder,
        visualTransformation = visualTransformation,
    )
}

@Composable
private fun PortraitHeader(dark: Boolean, onToggleTheme: () -> Unit, onOpenSettings: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The logo has a null content description, so accessibility services treat it as
        // decorative.
        Image(painterResource(R.drawable.ic_gem), null, Modifier.size(38.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            "Reader",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
        )
        IconButton(onClick = onToggleTheme) {
            // The icon and its description name the mode the button switches to, not the one
            // currently showing.
            Icon(
                painter = painterResource(if (dark) R.drawable.ic_light_mode else R.drawable.ic_dark_mode),
                contentDescription = if (dark) "Modo claro" else "Modo oscuro",
                tint = muted,
            )
        }
        IconButton(onClick = onOpenSettings) {
            Icon(
                painter = painterResource(R.drawable.ic_settings),
                contentDescription = "Ajustes",
                tint = muted,
            )
        }
    }
}

@Composable
private fun Actions(count: Int, hasText: Boolean, onPaste: () -> Unit, onClear: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // When the count is 0 the label switches to its no-text wording; otherwise it shows the
        // number followed by the word for words.
        Text(
            if (count == 0) "sin texto" else "$count palabras",
            color = muted,
            fontSize = 12.sp,
        )
        Row {
            TextButton(onClick = onPaste, contentPadding = PaddingSmall, content = InputScreenLabels.pasteLabel)
            // Clear is disabled only when the text is empty; pressing it sends an empty string
            // through onTextChange.
            TextButton(onClick = onClear, enabled = hasText, contentPadding = PaddingSmall) {
                Text("Limpiar", color = muted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun HistorySection(
    history: List<HistoryEntry>,
    onOpenHistory: (HistoryEntry) -> Unit,
    onDeleteHistory: (HistoryEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(
            "Historial",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
        )
        // The list fills the section's width, and its height is limited by the modifier passed in:
        // a weight in landscape, a maximum height in portrait.
        HistoryList(history, onOpenHistory, onDeleteHistory, Modifier.fillMaxWidth())
    }
}

@Composable
private fun ReadButton(enabled: Boolean, height: Dp, onClick: () -> Unit) {
    // The label content comes from LeerButtonLabel, so only the height and the enabled flag differ
    // between the two layouts.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(height),
        enabled = enabled,
        content = LeerButtonLabel,
    )
}

/**
 * Vertical padding of zero keeps the paste and clear buttons from adding height to the action row.
 */
private val PaddingSmall = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
