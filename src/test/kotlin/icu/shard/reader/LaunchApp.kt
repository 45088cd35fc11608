/*
 * Launches MainActivity under an empty Compose rule, since the activity sets its own content, and
 * saves a PNG of the root node.
 */
package icu.shard.reader

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here (Robolectric, a landscape phone, as the default orientation
 * setting asks) and writes what it shows to target/shard-reader.png. With -Dshard.text=… the
 * text comes in through "Leer con Shard" and the reader shows it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land")
class LaunchApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // When shard.text is set, the intent becomes ACTION_SEND with that text in EXTRA_TEXT.
        System.getProperty("shard.text")?.let { intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, it) }
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForIdle()
            val out = File("target/shard-reader.png")
            // captureToImage needs the native graphics mode; the path is relative to the working
            // directory, and the PNG is written at quality 100.
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }
    }
}
