/*
 * Base for Robolectric UI tests. The compose rule launches MainActivity, and the helpers find
 * nodes by text or content description, run the paused main looper forward, and feed keys, back
 * presses and picker results to the activity. View models are fetched from the activity itself, so
 * a test inspects the instances the screens use. After each test, the view-model factory's cached
 * Application is cleared.
 */
package icu.shard.reader

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import icu.shard.reader.rsvp.ReaderViewModel
import icu.shard.reader.settings.SettingsViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs MainActivity as its host does, on a phone-sized portrait screen, and drives it the way a
 * person would: taps, typing, swipes, keys.
 */
@Config(qualifiers = "w411dp-h891dp-port-mdpi")
abstract class AppRobot {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = rule.activity
    /**
     * These are getters, so each access asks the rule's current activity for its instance.
     */
    val reader: ReaderViewModel get() = vm()
    val settings: SettingsViewModel get() = vm()

    /** The activity's own instance of a view model. */
    inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(activity)[T::class.java]

    /** Lets [ms] pass on the main thread, where the reader's timers run. */
    fun advance(ms: Long) {
        // idleFor runs the tasks due within ms on the paused main looper, so advance(900) covers
        // SPEED_OVERLAY_MS. waitForIdle then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    fun node(text: String) = rule.onNodeWithText(text)
    fun icon(description: String) = rule.onNodeWithContentDescription(description)
    fun click(text: String) = node(text).performClick()
    /**
     * Counts all matching nodes, so several matches or none never throw. substring false means an
     * exact text match.
     */
    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text] to show, for what a coroutine off the main thread brings. */
    fun waitFor(text: String) = rule.waitUntil(5_000) { shows(text) }

    /**
     * Requires a click action too, so a plain Leer text without one is not matched.
     */
    fun leer() = rule.onNode(hasText("Leer") and hasClickAction())

    /** Types [body] in the free-text box and taps Leer. */
    fun read(body: String) {
        // Picks the node that accepts text input and replaces its whole content.
        rule.onNode(hasSetTextAction()).performTextReplacement(body)
        leer().performClick()
    }

    /** Drags the reader's progress slider to [index]. */
    fun slideTo(index: Int) {
        // Finds the node exposing SetProgress, the slider, and calls its handler with the index as
        // a Float.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(index.toFloat()) }
    }

    fun press(keyCode: Int) {
        // Waits for idle first, then sends a full down and up pair on the UI thread.
        rule.waitForIdle()
        rule.runOnUiThread {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
    }

    /** Taps "Abrir archivo" and answers the system picker with [name]. */
    fun pick(name: String, bytes: ByteArray, outcome: String) {
        click("Abrir archivo")
        // Robolectric records the launched intent instead of opening a picker. The assertions
        // check the action and the exact MIME types, in order.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals(
            listOf("application/pdf", "application/epub+zip", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "text/plain", "text/markdown"),
            request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList(),
        )
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Fixtures.file(activity, name, bytes)))
        // Waits up to 20 s for the outcome text to appear.
        rule.waitUntil(20_000) { shows(outcome) }
    }

    fun back() {
        rule.waitForIdle()
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    }

    @After fun forgetApplication() = forgetViewModelApplication()
}

/**
 * The view-model factory keeps the first Application it meets in a static field, and Robolectric
 * makes a new Application for every test: forget it, so the next test's view models see their own
 * files and preferences.
 */
fun forgetViewModelApplication() {
    // Clears the static by name through reflection, so it depends on that private field existing
    // in the lifecycle library.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
