/*
 * Checks the home screen against the server in ServerRule. The service-kind buttons show
 * placeholders while the server's answer is held back, then open booking of their kind. The branch
 * pager moves the map camera, places pins, dials the branch's phone and opens the full map. The
 * map is found by searching the decor view for a MapView, so lat() reads whichever map is showing.
 * Camera moves are awaited with waitUntil on the latitude. Tests run with native graphics at a
 * screen height of 800 dp.
 */
package ru.jalnezo.medservice

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.yandex.mapkit.mapview.MapView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexMapFragment
import stubs.server.ClinicServer
import stubs.server.Request

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class HomeTest {
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search that returns the first MapView under a view, or null.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }
    private val map get() = rule.activity.window.decorView.mapView()!!.map
    /**
     * Null-safe so waitUntil can poll before the camera has a target.
     */
    private fun lat() = map.cameraPosition?.target?.latitude
    private fun top() = rule.activity.supportFragmentManager.findFragmentById(R.id.main_container)
    /**
     * The call button has no text and is found by its content description string.
     */
    private fun call() = rule.onNodeWithContentDescription(rule.activity.getString(ru.jalnezo.simedpatientcommon.R.string.comm_phone))
    private fun swipeFrom(text: String, to: String) {
        rule.onNodeWithText(text, useUnmergedTree = true).performTouchInput { swipeLeft() }
        rule.waitForText(to)
    }

    // Segments that differ from the background along the middle of the buttons' row.
    private fun placeholders(): Int {
        val view = rule.activity.window.decorView
        // Draws the whole window into a bitmap, which GraphicsMode NATIVE makes real pixels, so
        // colours can be compared.
        val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Row 65 dp from the top in pixels; at density 2.0 this is y = 130.
        val y = (65 * view.resources.displayMetrics.density).toInt()
        // Counts each left edge where a pixel equal to the leftmost one is followed by a different
        // one; for a row B B X X B X B the edges at 2 and 5 give 2.
        return (1 until b.width).count { b.getPixel(it - 1, y) == b.getPixel(0, y) && b.getPixel(it, y) != b.getPixel(0, y) }
    }

    @Test
    fun serviceKindButtonsShimmerWhileLoadingThenOpenBookingOfTheirKind() {
        rule.waitForText("Запись\nк врачу")
        val hold = CountDownLatch(1)
        @Suppress("UNCHECKED_CAST")
        val routes = ClinicServer::class.java.getDeclaredField("routes").apply { isAccessible = true }
            .get(server.server) as HashMap<String, (Request) -> Any?>
        val kinds = routes["serviceKinds"]!!
        // The new route blocks until hold is released, at most 10 s, then answers as before, so
        // the buttons stay in their loading look meanwhile.
        server.server.route("serviceKinds") { hold.await(10, TimeUnit.SECONDS); kinds(it) }
        rule.runOnUiThread { rule.activity.findViewById<View>(R.id.nav_home)!!.performClick() }
        // The labelled button is gone once the reload has started.
        rule.waitUntil { rule.onAllNodesWithText("Запись\nк врачу").fetchSemanticsNodes().isEmpty() }
        assertEquals(3, placeholders())
        hold.countDown()
        rule.waitForText("Запись на\nдиагностику")
        rule.onNodeWithText("Запись на\nдиагностику").performClick()
        rule.waitForText("УЗИ-диагностика")
        // Only doctors of the diagnostics kind are offered.
        rule.onNodeWithText("Терапевт").assertDoesNotExist()
        assertTrue(top() is DoctorSelectionFragment)
    }

    @Test
    fun branchPagerShowsBranchesPinsCameraCallsAndOpensTheMap() {
        rule.waitForText("Клиника на Садовой")
        // The first branch centres the camera at latitude 55.7558, and both branches with
        // coordinates are pinned.
        rule.waitUntil { lat() == 55.7558 }
        assertTrue(map.mapObjects.placemarks.map { it.geometry.latitude }.containsAll(listOf(55.7558, 55.7812)))
        call().performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        // The call button dials the branch's phone without calling.
        assertEquals(Intent.ACTION_DIAL to "tel:+74951234567", dial.action to dial.data.toString())
        swipeFrom("Клиника на Садовой", "Клиника на Лесной")
        rule.waitUntil { lat() == 55.7812 }
        // Tapping the branch card opens the full map still centred on that branch.
        rule.onNodeWithText("Клиника на Лесной").performClick()
        rule.waitUntil { top() is YandexMapFragment }
        assertEquals(55.7812, lat())
    }

    @Test
    fun zeroCoordinatesGetNoPinEvenAfterReloadAndNoPhoneDisablesTheCall() {
        rule.waitForText("Клиника на Садовой")
        swipeFrom("Клиника на Садовой", "Клиника на Лесной")
        swipeFrom("Клиника на Лесной", "Пункт забора анализов")
        // The third branch has zero coordinates, so the camera goes to 0.0 and the call button is
        // disabled for lack of a phone.
        rule.waitUntil { lat() == 0.0 }
        call().assertIsNotEnabled()
        val reload = rule.activity.load()
        rule.waitUntil(5000) { reload.isCompleted }
        rule.waitForIdle()
        // After a reload the pins are still only the two branches with coordinates, in order.
        assertEquals(listOf(55.7558, 55.7812), map.mapObjects.placemarks.map { it.geometry.latitude })
    }
}
