/*
 * Checks what MainActivity shows at start and how it handles a tap on the branches tab made before
 * the account has loaded. The server's account route blocks on accountAnswer, so each test decides
 * when the account answer arrives. The home test releases it at once. The branches test taps first
 * and checks that the tab waits, then opens once the answer is let through.
 */
package ru.jalnezo.medservice

import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.medservice.ui.branches.BranchesFragment

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    // The account's users come once a test lets them.
    private val accountAnswer = CountDownLatch(1)

    @get:Rule(order = 0)
    val server = ServerRule { route("account") { r -> accountAnswer.await(); accountJson(r.str("phone")) } }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsServiceKindsAndTheFirstBranchFromTheServer() {
        accountAnswer.countDown()
        rule.waitForText("Запись\nк врачу")
        rule.onNodeWithText("Запись на\nдиагностику").assertExists()
        rule.waitForText("Клиника на Садовой")
        // Saves the rendered home screen to target/home.png.
        rule.activity.saveScreen("target/home.png")
    }

    @Test
    fun branchesTappedWhileTheAccountLoadsOpenOnceItHasLoaded() {
        val top = { rule.activity.supportFragmentManager.findFragmentById(R.id.main_container) }
        rule.waitForText("Клиника на Садовой")
        rule.runOnUiThread { rule.activity.findViewById<View>(R.id.nav_branches)!!.performClick() }
        rule.waitForIdle()
        // While the account answer is held, the tap leaves HomeFragment in place.
        assertTrue(top() is HomeFragment)
        accountAnswer.countDown()
        rule.waitUntil(15000) { top() is BranchesFragment }
        // The list that opens holds the server's three branches.
        assertEquals(3, rule.activity.findViewById<RecyclerView>(R.id.clinics_rv_list)!!.adapter!!.itemCount)
    }
}
