/*
 * Runs Robolectric tests of the promotions strip on the branches screen of MainActivity, each
 * against a fresh ClinicServer. The helpers build on each other: until idles the main looper while
 * it polls, openBranches waits for the four promotions, tap scrolls the strip and clicks one item,
 * and bars reads the story page progress values. A test first reaches the strip through
 * openBranches or openStory, then checks what a tap opens and the show counters the server
 * records. openStory turns off the Compose clock's auto advance, so story progress moves only when
 * a test advances the clock.
 */
package ru.jalnezo.medservice

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.jalnezo.medservice.ui.branches.BranchesFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.UI.AdvertisingPromotionFragment
import ru.jalnezo.simedpatientcommon.clinics.promotion.UI.PromotionHistoryFragment
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.network.Api

@RunWith(AndroidJUnit4::class)
class PromotionsTest {
    /**
     * The lower order makes this the outer rule, so the server runs and its address is set before
     * the activity rule launches MainActivity.
     */
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val act get() = rule.activity
    private val pvm get() = ViewModelProvider(act)[PromotionViewModel::class.java]
    private fun top() = act.supportFragmentManager.findFragmentById(R.id.main_container)
    private fun strip() = top()!!.requireView().findViewById<RecyclerView>(R.id.recycler_promotion)!!
    /**
     * Idling the Robolectric main looper on every poll runs the work posted to the main thread,
     * such as network results. After 15 s without the condition, waitUntil throws.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    private fun openBranches(stopServer: Boolean = false) {
        until { act.loading.isCompleted } // BranchesFragment opens once the account is loaded
        // The server is stopped before the click, so the branches screen's request fails and no
        // promotions arrive to wait for.
        if (stopServer) server.server.stop()
        rule.runOnUiThread { act.findViewById<View>(R.id.nav_branches)!!.performClick() }
        if (!stopServer) until { strip().adapter?.itemCount == 4 }
    }

    private fun tap(n: Int) {
        rule.runOnUiThread { strip().scrollToPosition(n) }
        // A holder exists only once the scrolled-to item has been laid out.
        until { strip().findViewHolderForAdapterPosition(n) != null }
        rule.runOnUiThread { strip().findViewHolderForAdapterPosition(n)!!.itemView.performClick() }
        rule.waitForIdle()
    }

    /**
     * Drops indeterminate spinners and keeps one current value per story page, in tree order, e.g.
     * [1.0, 0.0, 0.0] once the first of three pages has run out.
     */
    private fun bars() = rule.onAllNodes(keyIsDefined(ProgressBarRangeInfo)).fetchSemanticsNodes()
        .map { it.config[ProgressBarRangeInfo] }.filter { it != androidx.compose.ui.semantics.ProgressBarRangeInfo.Indeterminate }.map { it.current }
    private fun tapAt(x: Float) {
        // x is a fraction of the root's width: 0.9 taps the right side, 0.1 the left, both at half
        // height.
        rule.onRoot().performTouchInput { click(Offset(width * x, height / 2f)) }
        // Auto advance is off in story tests, so a frame must be advanced by hand for the tap to
        // take effect.
        rule.mainClock.advanceTimeByFrame()
    }

    private fun openStory() {
        openBranches()
        // The third promotion opens the story of pages.
        tap(2)
        rule.waitForText("Проверьте сердце")
        rule.mainClock.autoAdvance = false
    }

    @Test
    fun stripAsksWithTheCurrentUserAndBannersLandOnTheirIds() {
        openBranches() // the 4th is for the account's patients: barcode, medorgId and phone all count
        // Banner images are filled in after the list arrives.
        until { pvm.getPromotions().value!!.all { it!!.bannerImage != null } }
        for (p in pvm.getPromotions().value!!)
            assertEquals(Api.get<Promotion>(act, "promotion?clinicId=1&id=${p!!.id}").bannerImage, p.bannerImage)
        // The first strip item hides its title.
        assertEquals(View.GONE, strip().getChildAt(0).findViewById<View>(ru.jalnezo.simedpatientcommon.R.id.promotion_title)!!.visibility)
    }

    @Test
    fun tapCountsTheShowThenActsByContentType() {
        openBranches()
        // Show counters for promotions 1 to 4; a missing counter reads as 0.
        val shows = { (1..4).map { server.server.statistics["promotionShow:$it"] ?: 0 } }
        tap(3)
        // Promotion 4 counts a show, stays on the branches screen and starts no activity.
        until { shows() == listOf(0, 0, 0, 1) }
        assertTrue(top() is BranchesFragment)
        assertNull(shadowOf(act).nextStartedActivity)
        tap(0)
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Promotion 1 hands its content URL, on the test server's port, to an external ACTION_VIEW
        // intent.
        assertEquals("http://127.0.0.1:${server.server.port}/promotion/content?clinicId=1&id=1", intent.dataString)
        tap(1)
        assertTrue(top() is AdvertisingPromotionFragment)
        rule.runOnUiThread { act.onBackPressedDispatcher.onBackPressed() }
        // After going back, the strip must be showing four items again before it can be tapped.
        until { top() is BranchesFragment && strip().adapter?.itemCount == 4 }
        tap(2)
        assertTrue(top() is PromotionHistoryFragment)
        rule.waitForText("Проверьте сердце")
        // Each of the four taps counted one show.
        until { shows() == listOf(1, 1, 1, 1) }
    }

    @Test
    fun storyPagesRunAndTurnByThirdsAndTheLastOneOffersRecord() {
        openStory()
        rule.mainClock.advanceTimeBy(1000)
        // After one second, the first page's bar is at 0.2 (within 0.02).
        assertEquals(0.2f, bars()[0], 0.02f)
        rule.onRoot().performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(100)
        val held = bars()[0]
        rule.mainClock.advanceTimeBy(1000)
        // While the finger is down, the bar does not move.
        assertEquals(held, bars()[0])
        rule.onRoot().performTouchInput { up() }
        tapAt(0.9f)
        // A right tap completes the first page and moves to the second.
        assertEquals(listOf(1f, 0f, 0f), bars())
        tapAt(0.1f)
        // A left tap returns to the first page and resets its bar.
        assertEquals(listOf(0f, 0f, 0f), bars())
        tapAt(0.9f); tapAt(0.9f)
        assertEquals(listOf(1f, 1f, 0f), bars())
        // The record button is not shown before the last page has fully run.
        assertTrue(rule.onAllNodesWithText("Записаться").fetchSemanticsNodes().isEmpty())
        tapAt(0.9f)
        assertEquals(listOf(1f, 1f, 1f), bars())
        rule.mainClock.autoAdvance = true
        // The clock must run again so that the button appears.
        until { rule.onAllNodesWithText("Записаться").fetchSemanticsNodes().isNotEmpty() } // after the page's image
        rule.onNodeWithText("Записаться").performClick()
        until { top() is DoctorSelectionFragment }
        // The record flow starts with promotion 3 preset.
        assertEquals(3, ViewModelProvider(act)[ReceptionRecordViewModel::class.java].predefinedValues.promotionId)
    }

    @Test
    fun aPageWithoutImageRunsAndTurnsByItself() {
        openStory()
        rule.mainClock.advanceTimeBy(11000) // the first page, then "Когда идти к врачу", a page without a picture
        // Both bars filled with no taps, so each of the two pages ran out by itself.
        assertEquals(listOf(1f, 1f), bars().take(2))
    }

    @Test
    fun advertisingScreenShowsThePromotionsPage() {
        openBranches()
        tap(1)
        // The fragment's root view is itself the WebView.
        val web = top()!!.requireView() as WebView
        until { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("Полное обследование за один визит") == true }
    }

    @Test
    fun storyClosesOnATapOnItsFullLastBarOrWithoutItems() {
        openStory()
        // Three taps fill the three bars, and the fourth, on the full last bar, closes the story.
        repeat(4) { tapAt(0.9f) }
        rule.mainClock.autoAdvance = true
        until { top() is BranchesFragment }
        // Emptying promotion 3's items in the shared view model list makes the next tap open a
        // story with no pages.
        pvm.getPromotions().value!![2]!!.items = emptyList()
        tap(2)
        // The second tap still counts a show, so the counter for promotion 3 reaches 2.
        until { top() is BranchesFragment && server.server.statistics["promotionShow:3"] == 2 }
    }

    @Test
    fun withTheServerDownTheBranchesScreenStays() {
        openBranches(stopServer = true)
        until { ShadowLog.getLogsForTag("BranchesFragment").any { "ConnectException" in it.msg } }
        assertTrue(top() is BranchesFragment)
        // The clinic list still shows three entries.
        assertEquals(3, top()!!.requireView().findViewById<RecyclerView>(R.id.clinics_rv_list)!!.adapter!!.itemCount)
    }
}
