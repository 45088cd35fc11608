/*
 * Drives the running app through Compose UI tests, using the rule, activity, view models and
 * helpers inherited from AppRobot. The tests tap through the settings screen and read the result
 * back from view-model state and visible labels. They also check that the theme icon flips on
 * every screen and that orientation, refresh-rate and keep-screen-on window effects follow the
 * settings and reading state. The last test builds fresh view models from activity.application,
 * checking what was stored.
 */
package icu.shard.reader

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.shard.reader.docs.DocumentsViewModel
import icu.shard.reader.history.HistoryViewModel
import icu.shard.reader.rsvp.ReaderViewModel
import icu.shard.reader.settings.AdvanceMode
import icu.shard.reader.settings.Orientation
import icu.shard.reader.settings.OrpColor
import icu.shard.reader.settings.SettingsViewModel
import icu.shard.reader.settings.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 14–17: the settings screen, the theme, the window effects and what survives a restart. */
@RunWith(AndroidJUnit4::class)
class SettingsTest : AppRobot() {

    /**
     * Scrolls the row into view before clicking, because a row off-screen cannot take the click.
     */
    private fun setting(label: String) = node(label).performScrollTo().performClick()

    @Test fun settingsScreenChangesAreAppliedAndResetRestoresThem() {
        read("uno dos tres cuatro")
        slideTo(2)
        icon("Ajustes").performClick()
        node("Ajustes").assertIsDisplayed()
        click("Claro")
        click("Automático")
        // The first node with a SetProgress action is the speed slider, set here directly to 500.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(500f) }
        setting("Posición")
        setting("Verde")
        setting("Volver al principio del texto")
        back()
        // Back in the reader: light theme, no position, the new speed, the text restarted.
        icon("Modo oscuro").assertIsDisplayed()
        // The "1 / 4" label is the position counter, which the "Posición" setting hid.
        node("1 / 4").assertDoesNotExist()
        node("500 wpm").assertIsDisplayed()
        assertEquals(0, reader.ui.value.index)
        assertEquals(OrpColor.VERDE to AdvanceMode.AUTOMATIC, settings.state.value.let { it.orpColor to it.advanceMode })
        icon("Ajustes").performClick()
        setting("Modo mínimo")
        assertTrue(settings.state.value.isMinimal)
        // After the reset the counter shows again, but the light theme stays, as in RulesTest.
        setting("Restablecer los ajustes")
        back()
        node("1 / 4").assertIsDisplayed()
        icon("Modo oscuro").assertIsDisplayed()
        assertEquals(AdvanceMode.MANUAL, settings.state.value.advanceMode)
        // A second back leaves the reader for the start screen.
        back()
        node("Texto libre").assertIsDisplayed()
    }

    @Test fun themeButtonSwitchesOnEveryScreenAndSystemFollowsTheDevice() {
        icon("Modo claro").performClick()
        icon("Modo oscuro").assertIsDisplayed()
        // Switching to the light theme also repaints the status bar.
        assertEquals(0xFFFBFAF7.toInt(), activity.window.statusBarColor)
        read("uno dos")
        icon("Modo oscuro").performClick()
        icon("Modo claro").assertIsDisplayed()
        settings.setThemeMode(ThemeMode.SYSTEM)
        // With SYSTEM selected, the default non-night configuration shows the light theme.
        icon("Modo oscuro").assertIsDisplayed()
    }

    /**
     * The night qualifier makes the device report a dark system theme.
     */
    @Config(qualifiers = "+night")
    @Test fun systemThemeIsDarkOnANightDevice() {
        settings.setThemeMode(ThemeMode.LIGHT)
        icon("Modo oscuro").assertIsDisplayed()
        settings.setThemeMode(ThemeMode.SYSTEM)
        icon("Modo claro").assertIsDisplayed()
    }

    @Test fun windowFollowsOrientationRefreshRateAndKeepScreenOn() {
        // Window effects are applied by composition, so each check waits for idle first.
        rule.waitForIdle()
        // Before any change the activity requests sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        settings.setOrientation(Orientation.PORTRAIT)
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        settings.setOrientation(Orientation.AUTO)
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        // Robolectric gives an Activity no Display, so the request is only cleared here: reading
        // applies it (the choice of mode is RulesTest's), leaving the reader clears it.
        activity.window.attributes = activity.window.attributes.apply { preferredDisplayModeId = 9 }
        settings.setAdvanceMode(AdvanceMode.AUTOMATIC)
        read("uno dos tres")
        node("1 / 3").assertIsDisplayed()
        // Reading cleared the preferred mode planted above.
        assertEquals(0, activity.window.attributes.preferredDisplayModeId)
        // The screen is kept on while words play.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A tap in the centre pauses playback, and the keep-on flag goes with it.
        rule.onRoot().performTouchInput { click(center) }
        icon("En pausa").assertIsDisplayed()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test fun textPositionSpeedSettingsHistoryAndDocumentsSurviveARestart() {
        read("uno dos tres cuatro cinco")
        slideTo(3)
        // A short upward drag raises the speed, which later reads back as 310.
        rule.onRoot().performTouchInput { down(center); moveBy(Offset(0f, -20f)); up() }
        icon("Ajustes").performClick()
        setting("Guías")
        back()
        back()
        click("Documentos")
        // The heading becomes the section's title and is also read as its first word, so the
        // section has four words.
        pick("notas.md", "# Uno\nuno dos tres".toByteArray(), "notas · 1 secciones")
        leer().performClick()
        waitFor("1 / 4")
        slideTo(2)
        back()
        // A restarted app builds its view models anew from what was stored.
        val app = activity.application
        // The reader stored the document section it was last on, at word 2, with the raised speed.
        assertEquals(Triple("Uno\nuno dos tres", 2, 310), ReaderViewModel(app).ui.value.let { Triple(it.text, it.index, it.wpm) })
        assertFalse(SettingsViewModel(app).state.value.showGuides)
        // The history entry keeps 60 percent, word 3 of 5, from before the document was opened.
        assertEquals(listOf("uno dos tres cuatro cinco" to 60), HistoryViewModel(app).entries.value.map { it.text to it.percent })
        val documents = DocumentsViewModel(app).ui.value
        assertEquals(listOf("notas"), documents.documents.map { it.name })
        // The document's progress holds section 0 at word 2.
        assertEquals(mapOf(0 to 2), documents.reading.values.single().sections)
    }
}
