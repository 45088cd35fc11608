package icu.shard.reader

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
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Runs MainActivity as its host does and drives it the way a person would: taps, typing, swipes, keys. */
abstract class AppRobot {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = rule.activity
    val reader: ReaderViewModel get() = vm()
    val settings: SettingsViewModel get() = vm()

    /** The activity's own instance of a view model. */
    inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(activity)[T::class.java]

    /** Lets [ms] pass on the main thread, where the reader's timers run. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    fun node(text: String) = rule.onNodeWithText(text)
    fun icon(description: String) = rule.onNodeWithContentDescription(description)
    fun click(text: String) = node(text).performClick()
    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun leer() = rule.onNode(hasText("Leer") and hasClickAction())

    /** Types [body] in the free-text box and taps Leer. */
    fun read(body: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(body)
        leer().performClick()
    }

    /** Drags the reader's progress slider to [index]. */
    fun slideTo(index: Int) {
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(index.toFloat()) }
    }

    fun press(keyCode: Int) = rule.runOnUiThread {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    fun back() = rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * The view-model factory keeps the first Application it meets in a static field, and
     * Robolectric makes a new Application for every test: forget it, so the next test's view
     * models see their own files and preferences.
     */
    @After fun forgetApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
