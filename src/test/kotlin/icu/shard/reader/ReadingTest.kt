/*
 * Checks the reader end to end under Robolectric with native graphics, through the AppRobot
 * helpers. It covers the input screen, both advance modes, the speed, zoom and selection gestures,
 * the overview and the volume-key menu. Timing is driven by advancing or idling the main looper.
 * Persisted settings are checked by building fresh view models that read the stored values.
 * Positions appear as "index + 1 / total", so slideTo(n) shows n + 1.
 */
package icu.shard.reader

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.shard.reader.history.HistoryViewModel
import icu.shard.reader.rsvp.ReaderViewModel
import icu.shard.reader.settings.AdvanceMode
import icu.shard.reader.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Shown in manual mode while no finger is down.
 */
private const val HOLD_HINT = "mantén el dedo apoyado para avanzar · desliza para ubicarte"
/**
 * Shown while selection is active; the tap that leaves selection removes it.
 */
private const val SELECTION_HINT = "desliza para moverte · toca para volver a leer"
/**
 * Sixty distinct words, palabra1 to palabra60, so every index has a unique word.
 */
private val WORDS = (1..60).joinToString(" ") { "palabra$it" }

/** Jobs 1–9: start, free text, reading in both modes, speed, zoom, selection, overview, volume menu. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadingTest : AppRobot() {

    @Test fun startsOnTheInputScreenDarkWithItsResources() {
        node("Texto libre").assertIsDisplayed()
        node("Documentos").assertIsDisplayed()
        node("Reader").assertIsDisplayed()
        // Dark by default: the toggle offers the light theme and the bars take the black background.
        icon("Modo claro").assertIsDisplayed()
        assertEquals(Color.BLACK, activity.window.statusBarColor)
        assertEquals(R.drawable.ic_gem, activity.resources.getIdentifier("ic_gem", "drawable", activity.packageName))
        assertNotNull(activity.getDrawable(R.drawable.ic_send))
        assertEquals("Leer con Shard", activity.getString(R.string.read_with_shard))
    }

    @Test fun freeTextIsTypedPastedCountedClearedAndRead() {
        leer().assertIsNotEnabled()
        // Whitespace alone keeps Leer disabled but already enables Limpiar.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        leer().assertIsNotEnabled()
        node("Limpiar").assertIsEnabled()
        click("Limpiar")
        node("sin texto").assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextInput("uno dos tres")
        node("3 palabras").assertIsDisplayed()
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "cuatro cinco"))
        // Pegar appends the clipboard text as a new paragraph after a blank line, as the text
        // assertion below shows.
        click("Pegar")
        node("5 palabras").assertIsDisplayed()
        leer().performClick()
        node("1 / 5").assertIsDisplayed()
        assertEquals("uno dos tres\n\ncuatro cinco", reader.ui.value.text)
        // The history preview joins paragraphs with single spaces.
        assertEquals(listOf("uno dos tres cuatro cinco"), vm<HistoryViewModel>().entries.value.map { it.preview })
    }

    @Test fun automaticModePlaysAfterTheCountdownAndPausesLongerAtPunctuation() {
        settings.setAdvanceMode(AdvanceMode.AUTOMATIC)
        read("Uno dos, tres.\n\nCuatro cinco")
        assertEquals(3, reader.ui.value.countdown)
        // The countdown starts at 3 and is cleared after 3000 ms of looper time.
        advance(3000)
        assertEquals(null, reader.ui.value.countdown)
        node("1 / 5").assertIsDisplayed()
        node("300 wpm").assertIsDisplayed()
        // At 300 wpm a word lasts 200 ms: "dos," 1.45 times that, "tres." closing a paragraph 3.2 times.
        val moves = LongArray(4)
        // moves[i] is the looper time at which the index first leaves i, polled every 5 ms, so
        // consecutive differences are the display times of words 1, 2 and 3.
        for (i in moves.indices) {
            while (reader.ui.value.index == i) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            moves[i] = SystemClock.uptimeMillis()
        }
        // (d + 4) / 10 * 10 absorbs the polling delay: any difference from 286 to 295 ms counts as
        // 290, and 636 to 645 as 640.
        assertEquals(listOf(290L, 640L, 200L), (1..3).map { (moves[it] - moves[it - 1] + 4) / 10 * 10 })
        rule.waitForIdle()
        node("5 / 5").assertIsDisplayed()
        rule.onRoot().performTouchInput { click(center) }
        assertFalse(reader.ui.value.isPlaying)
        icon("En pausa").assertIsDisplayed()
        slideTo(1)
        node("2 / 5").assertIsDisplayed()
        // The focus letter of the word on screen is drawn in the focus colour (orange on dark).
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        // Counts pixels of exactly that colour over the whole capture; more than 20 means a letter
        // was drawn in it.
        val orange = (0 until bitmap.width).sumOf { x -> (0 until bitmap.height).count { y -> bitmap.getPixel(x, y) == 0xFFFF6B4A.toInt() } }
        assertTrue("no focus-coloured pixels", orange > 20)
    }

    @Test fun manualModePlaysWhileAFingerIsDown() {
        read("uno dos tres cuatro")
        node(HOLD_HINT).assertIsDisplayed()
        rule.onRoot().performTouchInput { down(center) }
        assertTrue(reader.ui.value.isPlaying)
        // 200 ms is one word at the default 300 wpm, hence 2 / 4.
        advance(200)
        node("2 / 4").assertIsDisplayed()
        rule.onRoot().performTouchInput { up() }
        assertFalse(reader.ui.value.isPlaying)
        // With the finger up, another 400 ms must not advance.
        advance(400)
        node("2 / 4").assertIsDisplayed()
        node(HOLD_HINT).assertIsDisplayed()
    }

    @Test fun verticalSwipesChangeTheSpeedAndItIsKept() {
        read(WORDS)
        // Past the touch slop, every 18 dp is one step of 10 wpm: up is faster.
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(0f, -20f)); moveBy(Offset(0f, -80f)); up() }
        node("palabras por minuto").assertIsDisplayed()
        node("350 wpm").assertIsDisplayed()
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(0f, 20f)); moveBy(Offset(0f, 26f)); up() }
        node("330 wpm").assertIsDisplayed()
        // A new ReaderViewModel reads the saved speed, so the change was stored.
        assertEquals(330, ReaderViewModel(activity.application).ui.value.wpm)
    }

    @Test fun pinchZoomsTheWordAndIsSaved() {
        read(WORDS)
        // The fingers move from 40 px apart to 200 px apart, a five-fold spread.
        rule.onRoot().performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(100f, 0f), center + Offset(20f, 0f), center + Offset(100f, 0f)) }
        val scale = settings.state.value.fontScale
        assertTrue("font scale $scale", scale > 1.5f)
        // A new SettingsViewModel sees the same scale, so the zoom was saved.
        assertEquals(scale, SettingsViewModel(activity.application).state.value.fontScale)
    }

    @Test fun selectionMovesByWordsAndLinesAndATapReturns() {
        settings.setSwipeWords(2)
        read(WORDS)
        slideTo(20)
        // Past the touch slop, the first 44 dp step enters the selection, the next moves two words.
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(20f, 0f)); moveBy(Offset(44f, 0f)) }
        node(SELECTION_HINT).assertIsDisplayed()
        // Entering selection leaves the word in place; only the next step moves it, by the two
        // words set above.
        assertEquals(20, reader.ui.value.index)
        rule.onRoot().performTouchInput { moveBy(Offset(44f, 0f)); up() }
        assertEquals(22, reader.ui.value.index)
        // The mirrored swipe left moves back by the same two words.
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(-20f, 0f)); moveBy(Offset(-44f, 0f)); up() }
        assertEquals(20, reader.ui.value.index)
        // Swiping down moves to the next line, up to the previous one (the default direction).
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(0f, 20f)); moveBy(Offset(0f, 34f)); up() }
        val below = reader.ui.value.index
        assertTrue("next line at $below", below > 20)
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(0f, -20f)); moveBy(Offset(0f, -34f)); up() }
        assertTrue(reader.ui.value.index < below)
        rule.onRoot().performTouchInput { click(center) }
        node(SELECTION_HINT).assertDoesNotExist()
        // After leaving selection, the counter shows the selected word.
        node("${reader.ui.value.index + 1} / 60").assertIsDisplayed()
    }

    @Test fun overviewJumpsToALongPressedWordZoomsAndClosesWithTwoFingers() {
        read(WORDS)
        slideTo(30)
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        click("Vista general")
        node(WORDS).assertIsDisplayed()
        // Long-press "palabra25", near the current word and so on screen.
        val layout = mutableListOf<TextLayoutResult>()
        node(WORDS).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // Offset 3 falls inside the word, so the box is one of its letters, in the text's own
        // coordinates.
        val box = layout.first().getBoundingBox(WORDS.indexOf("palabra25 ") + 3)
        // Adding the node's position in the root turns the box centre into a point for the root's
        // touch input.
        val origin = node(WORDS).fetchSemanticsNode().positionInRoot
        rule.onRoot().performTouchInput { longClick(origin + box.center) }
        // palabra25 is index 24, shown as 25 / 60.
        node("25 / 60").assertIsDisplayed()
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        click("Vista general")
        // The fingers spread from 40 to 120 px apart, three-fold.
        rule.onRoot().performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(60f, 0f), center + Offset(20f, 0f), center + Offset(60f, 0f)) }
        assertTrue(settings.state.value.fontScale > 1.2f)
        // Two fingers dragged together past the slop leave the overview open.
        rule.onRoot().performTouchInput {
            down(0, center); down(1, center + Offset(40f, 0f))
            repeat(3) { updatePointerBy(0, Offset(0f, -30f)); updatePointerBy(1, Offset(0f, -30f)); move() }
            up(0); up(1)
        }
        node(WORDS).assertIsDisplayed()
        // Two fingers put down and lifted without moving close the overview, back at the chosen
        // word.
        rule.onRoot().performTouchInput { down(0, center); down(1, center + Offset(40f, 0f)); up(0); up(1) }
        node("25 / 60").assertIsDisplayed()
    }

    @Test fun volumeKeysOpenAndDriveTheMenuOnlyWhenItIsOn() {
        read(WORDS)
        slideTo(5)
        // Index 5 rather than 0, so the restart below visibly returns to 1 / 60.
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        node("Vista general").assertIsDisplayed()
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        // The tap runs the highlighted entry: restart.
        click("Reiniciar")
        node("Reiniciar").assertDoesNotExist()
        node("1 / 60").assertIsDisplayed()
        // Up from the first entry wraps to "Cerrar el menú", then to "Volver a los textos".
        press(KeyEvent.KEYCODE_VOLUME_UP)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        click("Ajustes")
        node("Texto libre").assertIsDisplayed()
        // With the menu setting off, the same key on the reopened text must not open the menu.
        settings.setVolumeMenu(false)
        click(WORDS.take(90))
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        node("Vista general").assertDoesNotExist()
    }
}
