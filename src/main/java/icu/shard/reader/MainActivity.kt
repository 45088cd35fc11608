/*
 * Hosts the whole app in one Compose tree. Four activity-scoped view models hold reader, document,
 * history and settings state, and App() collects their flows and switches between the input,
 * reader, overview and settings screens through a remembered string. Text shared by intent waits
 * in incoming until App() reads and clears it, then opens the reader. Progress is saved from
 * effects whenever the reader stops playing and whenever the activity stops. A nonzero
 * readingDocument sends it to the document library, and zero sends it to the history entry. The
 * volume keys reach the reader menu through the VolumeKeys object that onKeyDown consults.
 */
package icu.shard.reader

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import icu.shard.reader.docs.DocumentsViewModel
import icu.shard.reader.history.HistoryViewModel
import icu.shard.reader.rsvp.OverviewWindow
import icu.shard.reader.rsvp.ReaderViewModel
import icu.shard.reader.settings.AdvanceMode
import icu.shard.reader.settings.Orientation
import icu.shard.reader.settings.SettingsViewModel
import icu.shard.reader.ui.InputScreen
import icu.shard.reader.ui.OverviewScreen
import icu.shard.reader.ui.ReaderMenuItem
import icu.shard.reader.ui.ReaderScreen
import icu.shard.reader.ui.SelectionUi
import icu.shard.reader.ui.SettingsScreen
import icu.shard.reader.ui.VolumeKeys
import icu.shard.reader.ui.applyHighRefreshRate
import icu.shard.reader.ui.rememberCutoutBounds
import icu.shard.reader.ui.theme.ShardReaderTheme
import icu.shard.reader.ui.theme.isDark
import kotlinx.coroutines.launch

/** The types offered by "Abrir archivo": PDF, EPUB, DOCX, plain text and Markdown. */
private val DOCUMENT_TYPES = arrayOf(
    "application/pdf",
    "application/epub+zip",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "text/plain",
    "text/markdown",
)

/** The app's one activity: creates the view models and moves between the screens. */
class MainActivity : ComponentActivity() {
    // viewModels() scopes each view model to this activity, so its state outlives configuration
    // changes such as the orientation requests made in App().
    private val readerVm: ReaderViewModel by viewModels()
    private val documentsVm: DocumentsViewModel by viewModels()
    private val historyVm: HistoryViewModel by viewModels()
    private val settingsVm: SettingsViewModel by viewModels()
    // Shared between onKeyDown and the DisposableEffect in App(). The effect sets enabled and both
    // callbacks, and onKeyDown only reads them.
    private val volumeKeys = VolumeKeys()

    /** Text handed in by "Leer con Shard", waiting to be opened in the reader. */
    private val incoming = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Text from the launching intent is stored before the UI exists, and App() opens it on its
        // first composition.
        incoming.value = sharedText(intent)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later share replaces incoming only when it carries text, so an intent without text
        // leaves any pending text untouched.
        sharedText(intent)?.let { incoming.value = it }
    }

    // While the volume menu is on, the volume keys drive it instead of the volume.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the press, so the system volume stays unchanged. Other keys, and
        // volume keys while the menu is disabled, fall through to the default handling.
        if (volumeKeys.enabled) when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> { volumeKeys.onUp(); return true }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { volumeKeys.onDown(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    // ACTION_SEND reads EXTRA_TEXT and ACTION_PROCESS_TEXT reads EXTRA_PROCESS_TEXT. A null
    // intent, any other action, a missing extra or whitespace-only text such as "  " all give
    // null.
    private fun sharedText(intent: Intent?): String? = when (intent?.action) {
        Intent.ACTION_SEND -> intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
        Intent.ACTION_PROCESS_TEXT -> intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
        else -> null
    }?.toString()?.takeIf { it.isNotBlank() }

    @Composable
    private fun App() {
        val settings by settingsVm.state.collectAsState()
        val state by readerVm.ui.collectAsState()
        val documents by documentsVm.ui.collectAsState()
        val history by historyVm.entries.collectAsState()
        val showingDark = isDark(settings.themeMode)
        val scope = rememberCoroutineScope()
        val cutout = rememberCutoutBounds()

        // These state holders are kept as objects, not only delegated, so they can be handed
        // directly to ReadSectionAction. The delegates below read and write the same holders.
        val screenState = remember { mutableStateOf("input") }
        val selectingState = remember { mutableStateOf(false) }
        val readingDocumentState = remember { mutableLongStateOf(0L) }
        val readingSectionState = remember { mutableIntStateOf(0) }
        val currentEntryIdState = remember { mutableLongStateOf(0L) }
        var screen by screenState
        var selecting by selectingState
        var readingDocument by readingDocumentState
        // Nothing in App() assigns readingSection; its value lives in readingSectionState, which
        // ReadSectionAction receives.
        val readingSection by readingSectionState
        var currentEntryId by currentEntryIdState
        // Records which screen opened settings, so leaving settings returns to the reader or the
        // input screen accordingly.
        var settingsFrom by remember { mutableStateOf("input") }
        var text by remember { mutableStateOf("") }
        var documentsMode by remember { mutableStateOf(false) }
        // null while the volume menu is closed; otherwise the index of the highlighted entry in
        // menuItems.
        var menuIndex by remember { mutableStateOf<Int?>(null) }

        val automatic = settings.advanceMode == AdvanceMode.AUTOMATIC
        // Manual mode waits for the user to hold a finger down.
        val autoPlay = { if (automatic) readerVm.play(settings.countdownSeconds) }

        // The current index is read from the reader's flow at call time rather than from the
        // collected state, so a save made from a callback still sees the latest position.
        fun saveProgress() {
            val index = readerVm.ui.value.index
            if (readingDocument != 0L) documentsVm.saveProgress(readingDocument, readingSection, index)
            else historyVm.updateProgress(currentEntryId, index)
        }

        // Clearing readingDocument first routes later saves to history. The history entry is
        // recorded with the starting index, and its returned id becomes currentEntryId. For
        // example, reopening an entry saved at index 120 seeks to 120 and stores 120 again.
        fun read(body: String, index: Int = 0) {
            readingDocument = 0L
            readerVm.loadText(body)
            readerVm.seekTo(index)
            currentEntryId = historyVm.remember(body, index)
            selecting = false
            screen = "reader"
            autoPlay()
        }

        fun readSection(from: Int) {
            // Does nothing when no document is selected. The load runs in the composition's
            // coroutine scope, so it is cancelled if App() leaves composition.
            val id = documents.selectedDocument ?: return
            val action = ReadSectionAction(
                documentsVm, id, documents.selectedSection, readerVm, from, autoPlay,
                readingDocumentState, readingSectionState, currentEntryIdState, selectingState, screenState,
            )
            scope.launch { action() }
        }

        // Pausing brings the reader to rest, and the progress effect below saves where it stopped.
        fun leaveReader() {
            readerVm.pause()
            menuIndex = null
            selecting = false
            screen = "input"
        }

        // menuIndex indexes this list and move() wraps it by its size, so the order of entries
        // matters. "Cerrar el menú" has an empty action, because onMenuChoose already clears
        // menuIndex before running any action.
        val menuItems = listOf(
            ReaderMenuItem("Vista general", "todo el texto") { screen = "overview" },
            ReaderMenuItem("Reiniciar", "volver a la primera palabra") { readerVm.restart() },
            ReaderMenuItem("Ajustes") { settingsFrom = "reader"; screen = "settings" },
            ReaderMenuItem("Volver a los textos") { leaveReader() },
            ReaderMenuItem("Cerrar el menú") {},
        )

        // Progress follows the reader whenever it rests; a finished chapter is marked read.
        LaunchedEffect(state.index, state.isPlaying, state.finished) {
            // While playing nothing is saved. Each pause, seek or finish restarts this effect and
            // writes once. A finished document section is marked read instead, while finished
            // plain text still goes through saveProgress.
            if (state.isPlaying) return@LaunchedEffect
            if (state.finished && readingDocument != 0L) documentsVm.markSectionRead(readingDocument, readingSection)
            else saveProgress()
        }

        DisposableEffect(screen, settings.volumeMenu) {
            // The volume keys are taken over only on the reader screen with the setting on;
            // everywhere else they keep their normal role.
            volumeKeys.enabled = screen == "reader" && settings.volumeMenu
            // The first press opens the menu, later ones move its highlight.
            fun move(step: Int) {
                val index = menuIndex
                if (index == null) readerVm.pause()
                // With five items, pressing up at index 0 gives (0 - 1).mod(5) = 4, which wraps to
                // the last entry. The first press, from null, pauses the reader and highlights
                // entry 0 whichever key was pressed.
                menuIndex = if (index == null) 0 else (index + step).mod(menuItems.size)
            }
            // These callbacks are reassigned each time the effect reruns because screen or
            // volumeMenu changed.
            volumeKeys.onUp = { move(-1) }
            volumeKeys.onDown = { move(1) }
            VolumeKeysDisposable(volumeKeys)
        }

        // Keyed on Unit, so the observer is added once. On ON_STOP the reader pauses before
        // saveProgress, so the saved index is where reading stopped.
        DisposableEffect(Unit) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    readerVm.pause()
                    saveProgress()
                }
            }
            lifecycle.addObserver(observer)
            LifecycleObserverDisposable(this@MainActivity, observer)
        }

        LaunchedEffect(settings.orientation) {
            // AUTO maps to UNSPECIFIED, which leaves the choice of orientation to the system.
            requestedOrientation = when (settings.orientation) {
                Orientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                Orientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                Orientation.AUTO -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        // High refresh is requested only while the reader is showing, and the effect turns it off
        // again when leaving.
        val highRefresh = settings.highRefreshRate && screen == "reader"
        LaunchedEffect(highRefresh) { applyHighRefreshRate(highRefresh) }

        // Reading incoming here subscribes App() to it. The effect clears it before opening the
        // text, so the same share is not opened twice, and it also copies the text into the input
        // field.
        val shared = incoming.value
        LaunchedEffect(shared) {
            if (shared != null) {
                incoming.value = null
                text = shared
                read(shared)
            }
        }

        // Disabled on the input screen, where the system's default back handling applies. Checks
        // run in order: first an open selection closes, then the reader is left, overview goes
        // back to the reader, and settings return to settingsFrom.
        BackHandler(enabled = screen != "input") {
            when {
                screen == "reader" && selecting -> selecting = false
                screen == "reader" -> leaveReader()
                screen == "overview" -> screen = "reader"
                else -> screen = settingsFrom
            }
        }

        // A cancelled picker delivers a null uri, which imports nothing.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) documentsVm.import(uri)
        }

        ShardReaderTheme(settings.themeMode) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                when (screen) {
                    "reader" -> {
                        // Selection shows a window of the text; its offsets are relative to window.base.
                        val window = if (selecting) state.selectionWindow() else null
                        ReaderScreen(
                            state = state,
                            settings = settings,
                            showingDark = showingDark,
                            selection = window?.let { SelectionUi(it.text, (state.current?.start ?: 0) - it.base) },
                            menuItems = menuItems.takeIf { menuIndex != null },
                            menuIndex = menuIndex ?: 0,
                            onMenuChoose = { menuIndex?.let { menuIndex = null; menuItems[it].action() } },
                            onTogglePlay = { readerVm.togglePlay(settings.countdownSeconds) },
                            onSeek = { readerVm.seekTo(it, settingsVm.jumpPauseMs()) },
                            onNudgeWpm = readerVm::nudgeWpm,
                            onZoomFont = settingsVm::scaleFontBy,
                            onEnterSelection = { readerVm.pause(); selecting = true },
                            onStepWords = { readerVm.skip(it * settings.swipeWords) },
                            onMoveToOffset = { offset -> window?.let { readerVm.seekToCharOffset(it.base + offset) } },
                            onBackToReader = {
                                selecting = false
                                if (automatic) readerVm.play(initialDelayMs = settingsVm.jumpPauseMs())
                            },
                            onToggleTheme = { settingsVm.toggleTheme(showingDark) },
                            onOpenSettings = { settingsFrom = "reader"; screen = "settings" },
                            onHoldStart = { readerVm.play() },
                            onHoldEnd = { readerVm.pause() },
                        )
                    }
                    "overview" -> {
                        // The window spans state.total, so the overview shows the whole text, and
                        // picked offsets are turned back into absolute positions by adding
                        // overview.base.
                        val whole = state.selectionWindow(state.total)
                        val overview = OverviewWindow(whole.text, (state.current?.start ?: 0) - whole.base, whole.base)
                        OverviewScreen(
                            text = overview.text,
                            currentWordStart = overview.currentStart,
                            textScale = settings.fontScale,
                            startInset = cutout.left,
                            onZoom = settingsVm::scaleFontBy,
                            onPickWord = { readerVm.seekToCharOffset(overview.base + it); screen = "reader" },
                            onExit = { screen = "reader" },
                        )
                    }
                    "settings" -> SettingsScreen(
                        settings = settings,
                        wpm = state.wpm,
                        showingDark = showingDark,
                        onBack = { screen = settingsFrom },
                        onThemeMode = settingsVm::setThemeMode,
                        onOrientation = settingsVm::setOrientation,
                        onAdvanceMode = settingsVm::setAdvanceMode,
                        onFontScale = settingsVm::setFontScale,
                        onFocusRatio = settingsVm::setFocusRatio,
                        onSwipeWords = settingsVm::setSwipeWords,
                        onSelectionUpIsPreviousLine = settingsVm::setSelectionUpIsPreviousLine,
                        onCountdownSeconds = settingsVm::setCountdownSeconds,
                        onPauseOnJump = settingsVm::setPauseOnJump,
                        onShowGuides = settingsVm::setShowGuides,
                        onKeepScreenOn = settingsVm::setKeepScreenOn,
                        onHighRefreshRate = settingsVm::setHighRefreshRate,
                        onSideContext = settingsVm::setSideContext,
                        onOrpColor = settingsVm::setOrpColor,
                        onShowPosition = settingsVm::setShowPosition,
                        onShowRemaining = settingsVm::setShowRemaining,
                        onShowSpeed = settingsVm::setShowSpeed,
                        onShowProgressBar = settingsVm::setShowProgressBar,
                        onShowThemeButton = settingsVm::setShowThemeButton,
                        onShowSettingsButton = settingsVm::setShowSettingsButton,
                        onShowHints = settingsVm::setShowHints,
                        onVolumeMenu = settingsVm::setVolumeMenu,
                        onMinimal = settingsVm::setMinimal,
                        onWpm = readerVm::setWpm,
                        onResetDefaults = settingsVm::resetToDefaults,
                        onRestartText = { readerVm.restart() },
                        onClearHistory = historyVm::clear,
                    )
                    else -> InputScreen(
                        text = text,
                        onTextChange = { text = it },
                        history = history,
                        showingDark = showingDark,
                        documentsMode = documentsMode,
                        onModeChange = { documentsMode = it },
                        documents = documents,
                        onOpenFile = { picker.launch(DOCUMENT_TYPES) },
                        onSelectDocument = documentsVm::select,
                        onSelectSection = documentsVm::selectSection,
                        onDeleteDocument = documentsVm::delete,
                        onRenameDocument = documentsVm::rename,
                        onReadDocument = { readSection(documents.resumeIndex) },
                        onReadDocumentFromStart = { readSection(0) },
                        onRead = { read(text) },
                        onOpenHistory = { read(it.text, it.index) },
                        onDeleteHistory = { historyVm.remove(it.id) },
                        onToggleTheme = { settingsVm.toggleTheme(showingDark) },
                        onOpenSettings = { settingsFrom = "input"; screen = "settings" },
                    )
                }
            }
        }
    }
}
