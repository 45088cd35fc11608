/*
 * Checks that MainActivity alone answers text shared from another app (ACTION_SEND) and text
 * selected there (ACTION_PROCESS_TEXT). It checks that the text lands in the reader both at launch
 * and when it arrives at a running activity. ActivityScenario launches the activity with a custom
 * intent, and an empty compose rule finds it.
 */
package icu.shard.reader

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 18: text shared from another app, or selected in it, opens in the reader ("Leer con Shard"). */
@RunWith(AndroidJUnit4::class)
class ShareTest {
    /**
     * An empty rule, because ActivityScenario starts the activity with its own intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Runs after each test whether it passed or failed.
     */
    @After fun forgetApplication() = forgetViewModelApplication()

    @Test fun sharedAndSelectedTextOpenInTheReader() {
        for (action in listOf(Intent.ACTION_SEND, Intent.ACTION_PROCESS_TEXT)) {
            val offered = context.packageManager.queryIntentActivities(Intent(action).setType("text/plain"), PackageManager.MATCH_DEFAULT_ONLY)
            // Both actions with text/plain must resolve to MainActivity and nothing else.
            assertEquals(listOf(MainActivity::class.java.name), offered.map { it.activityInfo.name })
        }
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "uno dos tres")
        // use closes the scenario when the block ends, even if an assertion fails.
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            rule.onNodeWithText("1 / 3").assertIsDisplayed()
            // Selected text arriving while the app runs replaces what is being read.
            val selected = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "cuatro cinco")
            // Delivers the intent to the already running activity, as the system would for a new
            // one.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, selected) }
            // The counter now shows the two selected words instead of the three shared ones.
            rule.onNodeWithText("1 / 2").assertIsDisplayed()
        }
    }
}
