package ru.jalnezo.medservice

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.rules.ExternalResource
import stubs.server.ClinicServer

/**
 * Starts a fresh server stand-in on a free port for each test, before the activity starts. It also
 * forgets androidx's shared view model factory, which would keep the previous test's Application.
 */
class ServerRule(private val setup: ClinicServer.() -> Unit = {}) : ExternalResource() {
    lateinit var server: ClinicServer
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        server = ClinicServer(0).apply(setup).start()
        System.setProperty("server_address", "http://127.0.0.1:${server.port}/")
    }

    override fun after() = server.stop()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15000) = waitUntil(timeout) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Draws the activity's window into a PNG file. */
fun Activity.saveScreen(path: String) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
