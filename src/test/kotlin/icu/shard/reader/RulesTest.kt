/*
 * Pins down the app's pure rules as JVM tests under the AndroidJUnit4 runner: focus-letter
 * placement, tokenizing with delay weights, highlighted strings, reader arithmetic and seeking,
 * document progress and block splitting, the on-disk library and history, settings clamping and
 * display-mode choice. Most tests call a function or view model directly and compare it with
 * hand-worked numbers. Tests that build view models or stores from the shared Application also
 * write its files directory and preferences. A fresh instance built later in the same test reads
 * those writes back, which is how persistence is proved.
 */
package icu.shard.reader

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.shard.reader.docs.DocumentLibrary
import icu.shard.reader.docs.DocumentMeta
import icu.shard.reader.docs.DocumentProgress
import icu.shard.reader.docs.DocumentsUiState
import icu.shard.reader.docs.SectionMeta
import icu.shard.reader.docs.splitIntoBlocks
import icu.shard.reader.history.HistoryStore
import icu.shard.reader.history.HistoryViewModel
import icu.shard.reader.rsvp.ReaderUiState
import icu.shard.reader.rsvp.ReaderViewModel
import icu.shard.reader.rsvp.orpIndex
import icu.shard.reader.rsvp.tokenize
import icu.shard.reader.settings.AdvanceMode
import icu.shard.reader.settings.Settings
import icu.shard.reader.settings.SettingsViewModel
import icu.shard.reader.settings.ThemeMode
import icu.shard.reader.ui.DisplayInfo
import icu.shard.reader.ui.DisplayMode
import icu.shard.reader.ui.annotateAllOrp
import icu.shard.reader.ui.annotateCurrentWord
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: focus letters, tokens and timing, progress, library, history, settings, display modes. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * One Application serves every test, so all stores and view models built from it share one
     * filesDir and one preferences file.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun focusLetterIsChosenByTheLengthOfTheWordsCore() {
        // The index counts from the start of the whole token, so leading punctuation shifts it.
        // "(casa)" picks the second letter of its four-letter core, one past the parenthesis,
        // giving 2, and "«Sí»" gives 2 the same way. Trailing punctuation such as the comma in
        // "hello," is ignored. The expected index grows with core length: 1 letter gives 0, 2–5
        // give 1, 9 gives 2, 13 gives 3 and 16 gives 4. Tokens with no letters, and the empty
        // string, give 0.
        val cases = mapOf("a" to 0, "hello," to 1, "(casa)" to 2, "computers" to 2, "extraordinary" to 3, "incomprehensibly" to 4, "«Sí»" to 2, "..." to 0, "" to 0)
        // Comparing whole maps reports every wrong word at once instead of stopping at the first.
        assertEquals(cases, cases.mapValues { orpIndex(it.key) })
    }

    @Test fun tokensKeepTheirOffsetsAndWeighTheirDelays() {
        // The blank line makes "mundo." end a paragraph, and the text ends on a long word, so both
        // end-of-paragraph weights are exercised.
        val text = "Hola, mundo.\n\nAño 2024 dijo.» extraordinario"
        val chunks = tokenize(text)
        // Tokens split on whitespace only, so punctuation stays on its word, as in "dijo.»".
        assertEquals(listOf("Hola,", "mundo.", "Año", "2024", "dijo.»", "extraordinario"), chunks.map { it.text })
        // Every word occurs once, so indexOf gives its true offset; a repeated word would make
        // this check ambiguous.
        assertEquals(chunks.map { text.indexOf(it.text) }, chunks.map { it.start })
        assertEquals(listOf(1, 1, 1, 1, 1, 4), chunks.map { it.orp })
        // comma 1.45; sentence end 2 × paragraph end 1.6; plain 1; four digits 1.8 + 4 × 0.12; closing
        // quote still a sentence end; 14 letters 1 + 7 × 0.07, last word ending the text × 1.6.
        val expected = listOf(1.45f, 3.2f, 1f, 2.28f, 2f, 1.49f * 1.6f)
        // Delays are float products, hence the tolerance rather than exact equality.
        expected.zip(chunks.map { it.delayFactor }).forEach { (e, a) -> assertEquals(e, a, 0.001f) }
        // Whitespace-only text yields no tokens at all.
        assertTrue(tokenize(" \n ").isEmpty())
    }

    @Test fun annotationsColourFocusLettersAndTheCurrentWord() {
        val all = annotateAllOrp("¡Hola, mundo!", Color.Red)
        assertEquals("¡Hola, mundo!", all.text)
        // Spans are single focus letters. "Hola" starts at 1 after the "¡", and its focus offset 1
        // gives 2. "mundo" starts at 7, which gives 8.
        assertEquals(listOf(2..2, 8..8), all.spanStyles.map { it.start until it.end })
        val current = annotateCurrentWord("uno dos tres", 4, Color.Red, Color.White)
        // Offset 4 starts "dos", which is coloured whole (4 until 7), and its focus letter at 5
        // gets the focus colour on top.
        assertEquals(listOf((4 until 7) to Color.White, (5 until 6) to Color.Red), current.spanStyles.map { (it.start until it.end) to it.item.color })
        // Offsets before the text, on a space, at the end or past it start no word, so nothing is
        // styled.
        for (start in listOf(-1, 3, 12, 99)) assertTrue(annotateCurrentWord("uno dos tres", start, Color.Red, Color.White).spanStyles.isEmpty())
    }

    @Test fun readerStateGivesWindowsNeighboursAndTimeLeft() {
        val text = "uno dos tres cuatro cinco"
        // Index 2 is "tres".
        val state = ReaderUiState(text = text, chunks = tokenize(text), index = 2, wpm = 300)
        // A window of 1 takes one word on each side of the current one; base 4 is the character
        // offset of "dos", where the window text begins.
        assertEquals("dos tres cuatro" to 4, state.selectionWindow(1).let { it.text to it.base })
        // Neighbours run outward from the current word, nearest first, and stop at the text's
        // edges, so only two come before "cuatro".
        assertEquals(listOf("dos", "uno") to listOf("cuatro", "cinco"), state.neighbors(3).let { it.before to it.after })
        // Three words left, the last one ending the text: (1 + 1 + 1.6) / 300 minutes.
        assertEquals(3.6f / 300, state.remainingMinutes, 1e-6f)
        // Progress is the index over the word count: 2 / 5.
        assertEquals(0.4f, state.progress)
        assertFalse(state.isAtEnd)
    }

    @Test fun readerSeeksByCharacterOffsetAndClampsPositionAndSpeed() {
        val vm = ReaderViewModel(app)
        vm.loadText("uno dos tres cuatro")
        // Offset 6 falls inside "dos" (characters 4–6), so the reader lands on word 1.
        vm.seekToCharOffset(6)
        assertEquals(1, vm.ui.value.index)
        vm.seekToCharOffset(-3)
        assertEquals(0, vm.ui.value.index)
        // Positions clamp to the last word, 3, rather than running past the end.
        vm.seekTo(99)
        assertEquals(3, vm.ui.value.index)
        vm.skip(-10)
        assertEquals(0, vm.ui.value.index)
        // Speeds above the range are clamped to 900 wpm.
        vm.setWpm(5000)
        assertEquals(900, vm.ui.value.wpm)
        vm.nudgeWpm(-100)
        assertEquals(100, vm.ui.value.wpm)
        // A fresh view model restores the last loaded text and speed from storage.
        assertEquals("uno dos tres cuatro" to 100, ReaderViewModel(app).ui.value.let { it.text to it.wpm })
    }

    @Test fun progressCountsDoneSectionsWholeAndResumesOnlyUnfinishedOnes() {
        val meta = DocumentMeta(1, "d", listOf(SectionMeta("a", 100), SectionMeta("b", 200)), 0)
        // Section 0 at 99 of 100 is done (counts 100), section 1 at 50, an unknown section adds nothing.
        assertEquals(50, meta.percentRead(DocumentProgress(1, 50, 0, mapOf(0 to 99, 1 to 50, 7 to 500))))
        // Without any stored progress the document counts as unread.
        assertEquals(0, meta.percentRead(null))
        // 50 of 200 words is 25; offsets past the end clamp to 100; a section with no words
        // reports 0 instead of dividing by zero.
        assertEquals(listOf(25, 100, 0), listOf(SectionMeta("s", 200).percentAt(50), SectionMeta("s", 200).percentAt(900), SectionMeta("s", 0).percentAt(5)))
        val state = DocumentsUiState(documents = listOf(meta), selectedDocument = 1, selectedSection = 1, reading = mapOf(1L to DocumentProgress(1, 50, 0, mapOf(0 to 99, 1 to 50))))
        // The selected unfinished section resumes at its stored word 50.
        assertEquals(50, state.resumeIndex)
        // Section 0 counts as finished at 99 of 100, so it restarts from the beginning.
        assertEquals(0, state.copy(selectedSection = 0).resumeIndex)
        assertEquals(0, state.copy(selectedDocument = null).resumeIndex)
    }

    @Test fun textIsGroupedIntoBlocksOfParagraphs() {
        // Builds a paragraph of n one-letter words.
        fun para(n: Int) = (1..n).joinToString(" ") { "w" }
        // Two paragraphs of 600 and 500 words each stay their own block.
        assertEquals(listOf(600, 500), splitIntoBlocks("${para(600)}\n\n${para(500)}").map { it.split(" ").size })
        // A single 1500-word paragraph is never cut, and a line holding only a space still
        // separates paragraphs.
        assertEquals(listOf(1500, 10), splitIntoBlocks("${para(1500)}\n \n${para(10)}").map { it.split(" ").size })
        // Small paragraphs of 100 and 200 words merge into one block of 300. The split uses \s+
        // because the words may be joined by line breaks as well as spaces.
        assertEquals(listOf(300), splitIntoBlocks("${para(100)}\n\n${para(200)}").map { it.split(Regex("\\s+")).size })
        assertTrue(splitIntoBlocks(" \n\n ").isEmpty())
    }

    @Test fun libraryKeepsProgressPerSectionRenamesAndSkipsBrokenEntries() {
        val root = File(app.filesDir, "lib")
        val library = DocumentLibrary(root)
        // The writer asks for id 7. The whitespace-only section is dropped, and word counts are
        // taken per kept section.
        val meta = library.writer(7).apply { add("Uno", "a b c"); add("Vacía", "  "); add("Dos", "d e") }.finish("libro")
        assertEquals(listOf("Uno" to 3, "Dos" to 2), meta.sections.map { it.title to it.words })
        // A taken id moves on to the next free one.
        assertEquals(8L, library.writer(7).apply { add("Otro", "x") }.finish("otro").id)
        library.saveProgress(7, 0, 2)
        // Saving section 1 keeps the offset already stored for section 0, and the call returns the
        // merged record.
        assertEquals(mapOf(0 to 2, 1 to 1), library.saveProgress(7, 1, 1)!!.sections)
        assertEquals(mapOf(7L to mapOf(0 to 2, 1 to 1)), library.progress().mapValues { it.value.sections })
        // Progress for an unknown document is not saved, and null comes back.
        assertNull(library.saveProgress(99, 0, 1))
        // A blank new name keeps the old one, and the author is trimmed.
        assertEquals("libro" to "Ana", library.rename(7, "  ", " Ana ")!!.let { it.name to it.author })
        // A bare directory with no stored metadata must be skipped by list.
        File(root, "9").mkdirs()
        assertEquals(setOf(7L, 8L), library.list().map { it.id }.toSet())
        // Section indexes count only kept sections, so index 1 is "Dos", not the dropped empty
        // one.
        assertEquals("d e", library.sectionText(7, 1))
        library.delete(7)
        assertEquals(listOf(8L), library.list().map { it.id })
    }

    @Test fun historyReusesEntriesCapsItsLengthAndReadsOldFiles() {
        val vm = HistoryViewModel(app)
        // Text is trimmed before it is stored, so the second call matches the first and returns
        // its id.
        val id = vm.remember("  uno dos  ")
        assertEquals(id, vm.remember("uno dos", 1))
        vm.updateProgress(id, 2)
        // An index of 2 on a two-word text reads as 100 percent.
        assertEquals(listOf(100), vm.entries.value.map { it.percent })
        (1..25).forEach { vm.remember("texto $it") }
        // The history keeps at most 20 entries, newest first.
        assertEquals(20, vm.entries.value.size)
        assertEquals("texto 25", vm.entries.value.first().text)
        assertEquals(20, HistoryViewModel(app).entries.value.size)
        // The old-format file lacks some fields, and its second entry has blank text.
        val file = File(app.filesDir, "old.json").apply { writeText("""[{"id":1,"text":"a  b\nc","index":1},{"id":2,"text":" "}]""") }
        // The preview collapses whitespace to "a b c"; the word count is 3, and index 1 of 3 gives
        // 33 percent. The blank entry is dropped.
        assertEquals(listOf(Triple("a b c", 3, 33)), HistoryStore(file).load().map { Triple(it.preview, it.wordCount, it.percent) })
        // Unparseable JSON loads as an empty history instead of throwing.
        assertTrue(HistoryStore(file.apply { writeText("{roto") }).load().isEmpty())
    }

    @Test fun settingsAreClampedMinimalModeAndResetKeepTheTheme() {
        // Writes an unknown colour name and an out-of-range scale straight into preferences,
        // bypassing the view model.
        app.getSharedPreferences("shard_reader_settings", Context.MODE_PRIVATE).edit().putString("orpColor", "MAGENTA").putFloat("fontScale", 9f).commit()
        val vm = SettingsViewModel(app)
        // The unknown colour falls back to its default, and scale 9 clamps to the top of the
        // range, 2.4.
        assertEquals(Settings(fontScale = 2.4f), vm.state.value)
        vm.scaleFontBy(0.1f)
        vm.setFocusRatio(0f)
        vm.setSwipeWords(0)
        vm.setCountdownSeconds(9)
        // Scaling multiplies: 2.4 × 0.1 = 0.24 falls under the floor and becomes 0.6. The other
        // setters clamp 0 to 0.2 and 1, and 9 to 5.
        assertEquals(listOf(0.6f, 0.2f, 1f, 5f), vm.state.value.let { listOf(it.fontScale, it.focusRatio, it.swipeWords.toFloat(), it.countdownSeconds.toFloat()) })
        vm.setVolumeMenu(false)
        vm.setMinimal(true)
        // Minimal mode switches the volume menu back on even after it was turned off.
        assertTrue(vm.state.value.isMinimal && vm.state.value.volumeMenu)
        vm.setMinimal(false)
        // Leaving minimal mode brings the guides, hints and settings button back.
        assertTrue(vm.state.value.showGuides && vm.state.value.showHints && vm.state.value.showSettingsButton)
        // Jumps pause only in automatic mode and only while pause-on-jump is on.
        assertEquals(0L, vm.jumpPauseMs())
        vm.setAdvanceMode(AdvanceMode.AUTOMATIC)
        assertEquals(1000L, vm.jumpPauseMs())
        vm.setPauseOnJump(false)
        assertEquals(0L, vm.jumpPauseMs())
        vm.toggleTheme(showingDark = true)
        vm.resetToDefaults()
        // Reset restores every default except the theme; toggling from dark left it LIGHT.
        assertEquals(Settings(themeMode = ThemeMode.LIGHT), vm.state.value)
        // The reset is stored, so a new view model sees the same settings.
        assertEquals(Settings(themeMode = ThemeMode.LIGHT), SettingsViewModel(app).state.value)
    }

    @Test fun theFastestModeOfTheSameResolutionIsPicked() {
        val current = DisplayMode(1, 1080, 2400, 60f)
        val info = DisplayInfo(current, listOf(current, DisplayMode(2, 2400, 1080, 120f), DisplayMode(3, 720, 1600, 144f)))
        // Mode 2 is the current resolution rotated, so it counts as the same resolution and wins
        // at 120 Hz. The 144 Hz mode is skipped because its resolution differs.
        assertEquals(2, info.fastest?.id)
        assertTrue(info.canGoFaster)
        // A half-hertz gain is not treated as a faster mode.
        assertFalse(DisplayInfo(current, listOf(current, DisplayMode(4, 1080, 2400, 60.5f))).canGoFaster)
        // With no listed mode at the current resolution, the only listed mode is still returned.
        assertEquals(3, DisplayInfo(current, listOf(DisplayMode(3, 720, 1600, 144f))).fastest?.id)
    }
}
