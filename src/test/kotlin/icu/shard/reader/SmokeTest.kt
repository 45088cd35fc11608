package icu.shard.reader

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class SmokeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun smoke() {
        rule.onNodeWithText("Texto libre").assertExists()
        rule.onNodeWithText("Pega tu texto aquí…").performTextInput("uno dos tres cuatro cinco")
        rule.onNodeWithText("5 palabras").assertExists()
        rule.onNodeWithText("Leer").performClick()
        rule.onNodeWithText("1 / 5").assertExists()
        println("clock " + rule.mainClock.currentTime)
        rule.onNodeWithText("mantén el dedo apoyado para avanzar · desliza para ubicarte").assertExists()
    }
}
