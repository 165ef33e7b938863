/*
 * Runs MainActivity under Robolectric with native graphics and checks the branch list, one
 * branch's page, its map and how its text is shown. The data comes from the server in ServerRule.
 * Rule order 0 starts that server before the activity launches at order 1. Every helper reads
 * whichever fragment sits in R.id.main_container, so each click or back must finish
 * (runOnUiThread, then waitForIdle) before the next lookup can see the new screen. Branch pages
 * are reached through openBranches and then tap, which returns the BranchFragment that the tapped
 * row opened.
 */
package ru.jalnezo.medservice

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.yandex.mapkit.mapview.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.medservice.ui.branches.BranchFragment
import ru.jalnezo.medservice.ui.branches.BranchesFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BranchesTest {
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The !! fails at once when the container holds no fragment, so no helper goes on reading a
     * screen that is not there.
     */
    private fun top() = rule.activity.supportFragmentManager.findFragmentById(R.id.main_container)!!
    private fun view(id: Int) = top().requireView().findViewById<View>(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Pairs the clinic and branch ids that the top fragment was opened with; Bundle.getInt gives 0
     * for an absent key, so a 0 here can mean no branch was passed.
     */
    private fun ids() = top().requireArguments().let { it.getInt("arg_clinicId") to it.getInt("arg_branchId") }
    /**
     * Scoped to the activity, so each read returns the one ReceptionRecordViewModel held for it,
     * and a value set here outlives fragment changes.
     */
    private val recordVM get() = ViewModelProvider(rule.activity)[ReceptionRecordViewModel::class.java]
    private fun click(v: View) {
        rule.runOnUiThread { v.performClick() }
        rule.waitForIdle()
    }
    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun openBranches(): RecyclerView {
        rule.waitForText("Клиника на Садовой")
        // Waits up to 15 s for the activity's loading job, since the branches tab is acted on only
        // once the account is loaded.
        rule.waitUntil(15000) { rule.activity.loading.isCompleted }
        click(rule.activity.findViewById<View>(R.id.nav_branches)!!)
        return view(R.id.clinics_rv_list) as RecyclerView
    }

    private fun tap(position: Int): BranchFragment {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so only
        // on-screen positions can be tapped; the !! makes that a failure at once.
        click((view(R.id.clinics_rv_list) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView)
        return top() as BranchFragment
    }

    private fun openBranch(position: Int) = openBranches().let { tap(position) }

    /**
     * Casts the container's first child, so the branch page must place its MapView at index 0.
     */
    private fun mapIn(branch: BranchFragment) =
        (branch.requireView().findViewById<ViewGroup>(R.id.map_fragment_container)!!.getChildAt(0) as MapView)

    @Test
    fun listShowsTheServersBranchesOpensTheTappedOneAndBooksWithoutBranch() {
        val list = openBranches()
        // RecyclerView.children covers only attached rows, so this checks both the server's order
        // and that every branch is on screen.
        assertEquals(server.server.branches.map { it.name },
            list.children.map { it.findViewById<TextView>(R.id.branch_name)!!.text.toString() }.toList())
        tap(1)
        // Row 1 opens clinic 1, branch 2.
        assertEquals(1 to 2, ids())
        assertEquals("Клиника на Лесной", text(R.id.clinic_name))
        back()
        // A leftover branch id of 3 must be cleared when booking starts from the list: the doctor
        // selection gets branch 0 and branchId becomes 0.
        recordVM.setBranchId(3)
        click(view(R.id.andromeda_clinics_btn_record))
        assertTrue(top() is DoctorSelectionFragment)
        assertEquals(1 to 0, ids())
        assertEquals(0, recordVM.branchId.value)
    }

    @Test
    fun branchBooksItselfListsItsWorkersAndServicesAndHomeGoesBack() {
        openBranch(1)
        click(view(R.id.andromeda_clinics_btn_record))
        assertTrue(top() is DoctorSelectionFragment)
        assertEquals(1 to 2, ids())
        // Booking from a branch page carries that branch into the shared model.
        assertEquals(2, recordVM.branchId.value)
        back()
        click(view(R.id.andromeda_branch_btn_workers))
        rule.waitForText("Волкова Елена Игоревна")
        rule.onNodeWithText("Смирнова Ольга Петровна").assertExists()
        // A worker who belongs to another branch must not be listed.
        rule.onNodeWithText("Козлов Дмитрий Андреевич").assertDoesNotExist()
        back()
        click(view(R.id.andromeda_branch_btn_services))
        rule.waitForText("УЗИ брюшной полости")
        rule.onNodeWithText("1500 ₽").assertExists()
        rule.onNodeWithText("Приём педиатра").assertDoesNotExist()
        back()
        // The home button on a branch page goes back to the branch list.
        click(view(R.id.andromeda_btn_home))
        assertTrue(top() is BranchesFragment)
    }

    @Test
    fun mapPinsTheBranchAndCentresOnItWhileOnScreen() {
        // The first MapView is kept so its state can still be read after the page is left and
        // shown again.
        val first = mapIn(openBranch(1))
        click(view(R.id.andromeda_branch_btn_workers))
        // Opening the workers page stops the map that is left behind.
        assertFalse(first.isStarted)
        back()
        // Both the stopped map and the one on screen after back must be centred on the branch and
        // carry exactly one placemark there.
        for (map in listOf(first.map, mapIn(top() as BranchFragment).also { assertTrue(it.isStarted) }.map)) {
            val target = map.cameraPosition.target
            assertEquals(55.7812 to 37.5920, target.latitude to target.longitude)
            assertEquals(listOf(55.7812 to 37.5920), map.mapObjects.placemarks.map { it.geometry.latitude to it.geometry.longitude })
        }
    }

    @Test
    fun blankOrNullShowsDashAndBackslashNBreaksTheLine() {
        openBranch(0)
        // A literal backslash-n in the hours text from the server becomes a real line break.
        assertEquals("Пн-Пт 8:00-20:00\nСб 9:00-15:00", text(R.id.clinic_working_period))
        back()
        tap(1)
        // Branch 1's blank or null description and mail are each shown as a dash.
        assertEquals(listOf("Клиника на Лесной", "-", "-"), listOf(R.id.clinic_name, R.id.clinic_description, R.id.clinic_mail).map(::text))
    }
}
