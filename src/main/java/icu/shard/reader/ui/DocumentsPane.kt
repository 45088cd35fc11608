/*
 * Renders the document library screen from a single DocumentsUiState: the imported documents with
 * an open-file button and import progress, the chapters of the current document, and the read
 * buttons, with every user action reported through callbacks. DocumentsPane holds the only local
 * state, the document being renamed, and shows RenameDialog while that state is non-null. A row's
 * edit icon sets it, and confirming or dismissing the dialog clears it. DocumentsList and
 * SectionsList fill lazy lists whose rows are built per index by row-content objects. DocumentRow
 * and SectionRow draw one entry with its read percentage.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icu.shard.reader.R
import icu.shard.reader.docs.DocumentMeta
import icu.shard.reader.docs.DocumentProgress
import icu.shard.reader.docs.DocumentsUiState
import icu.shard.reader.docs.SectionMeta

/**
 * Document library pane: the document list, the selected document's chapters and the
 * read buttons. The parts are stacked in a column when [stacked], side by side otherwise.
 * Documents can be renamed through a dialog or deleted from their row.
 */
@Composable
fun DocumentsPane(
    state: DocumentsUiState,
    stacked: Boolean,
    onOpenFile: () -> Unit,
    onSelectDocument: (Long) -> Unit,
    onSelectSection: (Int) -> Unit,
    onDeleteDocument: (Long) -> Unit,
    onRenameDocument: (Long, String, String) -> Unit,
    onRead: () -> Unit,
    onReadFromStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means no dialog is open. remember keeps the value across recompositions but not across
    // configuration changes, because it is not rememberSaveable.
    var renaming by remember { mutableStateOf<DocumentMeta?>(null) }
    // The dialog is emitted before either layout, so it works the same whether or not stacked is
    // set. onConfirm sends the id captured from meta, and both exits set renaming back to null,
    // which removes the dialog on the next recomposition.
    renaming?.let { meta ->
        RenameDialog(
            meta = meta,
            onDismiss = { renaming = null },
            onConfirm = { name, author ->
                onRenameDocument(meta.id, name, author)
                renaming = null
            },
        )
    }

    // Both branches pass the same callbacks and the same onEditDocument lambda, so stacked changes
    // only the arrangement, not the behaviour.
    if (stacked) {
        // Stacked: bounded document list, then chapters, then the read buttons.
        Column(modifier.fillMaxSize()) {
            // Capping the height at 168.dp keeps a long library from pushing the chapters and read
            // buttons off screen.
            DocumentsList(
                state = state,
                onOpenFile = onOpenFile,
                onSelectDocument = onSelectDocument,
                onDeleteDocument = onDeleteDocument,
                onEditDocument = { renaming = it },
                modifier = Modifier.fillMaxWidth().heightIn(max = 168.dp).padding(bottom = 8.dp),
            )
            // Inside a Column, weighted children are measured after the unweighted ones, so the
            // chapters get whatever height the capped list and the read buttons leave.
            SectionsList(
                state = state,
                onSelectSection = onSelectSection,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            ReadButtons(state, onRead, onReadFromStart, modifier = Modifier.fillMaxWidth())
        }
    } else {
        // Side by side: fixed-width document list, chapters and read buttons beside it.
        Row(modifier.fillMaxSize()) {
            // The 12.dp end padding sits inside the fixed 220.dp width and separates the list from
            // the chapter column.
            DocumentsList(
                state = state,
                onOpenFile = onOpenFile,
                onSelectDocument = onSelectDocument,
                onDeleteDocument = onDeleteDocument,
                onEditDocument = { renaming = it },
                modifier = Modifier.width(220.dp).fillMaxHeight().padding(end = 12.dp),
            )
            // weight(1f) gives this column all the row width left after the 220.dp document list.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                SectionsList(
                    state = state,
                    onSelectSection = onSelectSection,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                ReadButtons(state, onRead, onReadFromStart, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Stacks the title, the open-file button, the import progress, an optional status message, and
 * then either an empty-library hint or the lazy document list.
 */
@Composable
private fun DocumentsList(
    state: DocumentsUiState,
    onOpenFile: () -> Unit,
    onSelectDocument: (Long) -> Unit,
    onDeleteDocument: (Long) -> Unit,
    onEditDocument: (DocumentMeta) -> Unit,
    modifier: Modifier,
) {
    Column(modifier) {
        PaneTitle("Documentos")
        // The button is disabled while state.importing is true, so no second import can be started
        // from here until the first one ends.
        OutlinedButton(
            onClick = onOpenFile,
            enabled = !state.importing,
            modifier = Modifier.fillMaxWidth().height(38.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_file),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (state.importing) "Abriendo…" else "Abrir archivo",
                fontSize = 12.sp,
            )
        }
        if (state.importing) {
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier.fillMaxWidth(),
            )
            // state.progress is treated as a fraction from 0 to 1. For example, 0.427 × 100 =
            // 42.7, and toInt() truncates it to 42%.
            Text(
                "${(state.progress * 100).toInt()}% · se procesa en el teléfono",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
        // The status message appears only when it is non-null and is cut at three lines.
        state.message?.let {
            Spacer(Modifier.height(4.dp))
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                maxLines = 3,
            )
        }
        Spacer(Modifier.height(6.dp))
        // With no documents, a hint replaces the list entirely.
        if (state.documents.isEmpty()) {
            Text(
                "Abre un PDF, EPUB, DOCX, TXT o Markdown. El archivo se procesa aquí dentro; no se sube a ningún lado.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        } else {
            LazyColumn(Modifier.fillMaxWidth()) {
                // Rows are keyed by document id so a row keeps its state when the list reorders.
                // LazyColumn throws on duplicate keys, so ids in state.documents must be unique.
                // The row content is called as a member: the compiled bridge of a class with a
                // composable function supertype does not match the interface it implements.
                val row = DocumentsListItemContent(state.documents, state, onSelectDocument, onEditDocument, onDeleteDocument)
                // items takes a count, a key function and a content-type function. Each index is
                // drawn by calling row with the lazy item scope and that index. The lambda given
                // to DocumentsListItemKey maps a list element to its DocumentMeta id.
                items(
                    state.documents.size,
                    DocumentsListItemKey({ (it as DocumentMeta).id }, state.documents),
                    DocumentsListContentType(DocumentsListDefaultContentType, state.documents),
                ) { index -> row(this, index) }
            }
        }
    }
}

/**
 * Shows the chapters of state.current, or a prompt to pick a document when there is no current
 * document.
 */
@Composable
private fun SectionsList(
    state: DocumentsUiState,
    onSelectSection: (Int) -> Unit,
    modifier: Modifier,
) {
    Column(modifier) {
        val current = state.current
        if (current == null) {
            PaneTitle("Capítulos")
            Text(
                "Elige un documento.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        } else {
            // The document-wide percentage decides the title suffix. For example, 12 sections at
            // 35 gives "12 capítulos · 35% leído", while 0 gives just "12 capítulos".
            val progress = state.currentProgress
            val read = current.percentRead(progress)
            PaneTitle(
                "${current.sections.size} capítulos" +
                    if (read > 0) " · $read% leído" else "",
            )
            LazyColumn(Modifier.fillMaxWidth()) {
                // Keyed by position. The index passed to onSelectSection is the chapter's position
                // in current.sections; it is also compared with state.selectedSection.
                val row = SectionsListItemContent(current.sections, state, progress, onSelectSection)
                items(
                    current.sections.size,
                    SectionsListItemKey({ index, _ -> index }, current.sections),
                    SectionsListNullContentType(current.sections),
                ) { index -> row(this, index) }
            }
        }
    }
}

/**
 * The main button needs a current document. Whether a saved position exists decides its label and
 * whether the read-from-start button is shown.
 */
@Composable
private fun ReadButtons(
    state: DocumentsUiState,
    onRead: () -> Unit,
    onReadFromStart: () -> Unit,
    modifier: Modifier,
) {
    // A resumeIndex above 0 means reading can resume: the label becomes "Continuar" and a second
    // button calls onReadFromStart. At 0 or below, only "Leer" is shown.
    val resume = state.resumeIndex
    Row(
        modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(
            onClick = onRead,
            enabled = state.current != null,
            modifier = Modifier.weight(1f).height(46.dp),
        ) {
            Text(
                if (resume > 0) "Continuar" else "Leer",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (resume > 0) {
            // This button has no enabled check of its own. It is composed only when resume > 0.
            OutlinedButton(
                onClick = onReadFromStart,
                modifier = Modifier.height(46.dp),
                content = DocumentsPaneLabels.fromStartLabel,
            )
        }
    }
}

/**
 * Shared heading style for both lists: small, semibold and in the primary colour.
 */
@Composable
private fun PaneTitle(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

/**
 * One library entry. Tapping the row selects it, while the two icon buttons handle their own
 * clicks for edit and delete, so those taps do not reach the row's clickable.
 */
@Composable
internal fun DocumentRow(
    meta: DocumentMeta,
    selected: Boolean,
    progress: DocumentProgress?,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // progress may be null. The " · n%" suffix appears only when the percentage is above 0.
    val read = meta.percentRead(progress)
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val container =
        if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    // Modifier order matters here. The outer vertical padding comes first, so the gap between rows
    // is neither coloured nor clickable. background comes before clickable, so the touch area
    // matches the rounded shape. The start padding comes after clickable, so the text inset stays
    // inside the tappable area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(container, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(start = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width left after the two 30.dp icon buttons, so long
        // names wrap to two lines instead of squeezing the buttons.
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(
                meta.name,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The check is isNotEmpty, not isNotBlank, so an author made only of spaces still gets
            // a line.
            if (meta.author.isNotEmpty()) {
                Text(
                    meta.author,
                    color = muted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row {
                Text(
                    "${meta.words} palabras",
                    color = muted,
                    fontSize = 10.sp,
                )
                if (read > 0) {
                    Text(
                        " · $read%",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The edit icon is built by DocumentRowEditIcon with the muted tint and invoked in place
        // as the button content.
        IconButton(onClick = onEdit, modifier = Modifier.size(30.dp)) { DocumentRowEditIcon(muted)() }
        IconButton(onClick = onDelete, modifier = Modifier.size(30.dp)) {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = "Borrar documento",
                modifier = Modifier.size(13.dp),
                tint = muted,
            )
        }
    }
}

/**
 * One chapter entry: its title, word count and, once reading has started, a progress mark and a
 * thin bar. Tapping it calls onClick.
 */
@Composable
internal fun SectionRow(
    meta: SectionMeta,
    selected: Boolean,
    saved: Int,
    onClick: () -> Unit,
) {
    // saved is the word reached in this chapter. A chapter not yet started (saved 0) gets no
    // progress mark or bar; once started it shows "leído" or its percentage, and a bar.
    val done = saved > 0 && meta.isDone(saved)
    // The muted colour is shared by the word count. The primary colour marks progress.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val container =
        if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(container, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Text(
            meta.title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row {
            Text(
                "${meta.words} palabras",
                color = muted,
                fontSize = 10.sp,
            )
            if (saved > 0) {
                // When the chapter is not done and percentAt(saved) returns 40, the mark reads " ·
                // vas 40%".
                val mark = if (done) " · leído" else " · vas ${meta.percentAt(saved)}%"
                Text(
                    mark,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        if (saved > 0) {
            Spacer(Modifier.height(3.dp))
            // The bar is full when done. Otherwise the integer percentage divided by 100f gives
            // the fraction, so 40 becomes 0.4f.
            LinearProgressIndicator(
                progress = {
                    if (done) 1f else meta.percentAt(saved) / 100f
                },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
    }
}

/**
 * Edits name and author in local state and sends both to onConfirm only on save. Dismissing
 * discards the edits.
 */
@Composable
private fun RenameDialog(
    meta: DocumentMeta,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Keying on meta.id resets both fields from the stored values when the dialog opens for a
    // different document. Edits to the same document survive recomposition.
    var name by remember(meta.id) { mutableStateOf(meta.name) }
    var author by remember(meta.id) { mutableStateOf(meta.author) }
    // The title, field labels and button contents come from DocumentsPaneLabels.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DocumentsPaneLabels.renameTitle,
        text = {
            Column {
                // Both fields are single-line, so Enter cannot add a line break to the name or
                // author.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = DocumentsPaneLabels.nameLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = author,
                    onValueChange = { author = it },
                    label = DocumentsPaneLabels.authorLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name, author) },
                enabled = name.isNotBlank(),
                content = DocumentsPaneLabels.saveLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = DocumentsPaneLabels.cancelLabel)
        },
    )
}
