/*
 * Robolectric UI tests of the appointment booking flow. They drive both MainActivity's Views and
 * its Compose screens against a local HTTP server that ServerRule provides. book walks from the
 * branches tab to the confirmation page and returns the date and time held in
 * ReceptionRecordViewModel. payWith chooses a payment method in the dialog, and assertBooked
 * checks the toast and the return to BranchesFragment. Tests also read the server's free schedule,
 * change its settings and read its statistics to see that slots were taken, settings applied and
 * promotions counted.
 */
package ru.jalnezo.medservice

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.medservice.ui.branches.BranchesFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Runs under Robolectric with a 360 by 1000 dp screen configuration.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
class BookingTest {
    /**
     * Order 0 makes the server rule wrap the activity rule, so the server is running before
     * MainActivity launches and makes its first requests.
     */
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These getters ask the activity's ViewModelProvider on every use, so they return the same
     * activity-scoped instances the screens use.
     */
    private val act get() = rule.activity
    private val recordVM get() = ViewModelProvider(act)[ReceptionRecordViewModel::class.java]
    private val createVM get() = ViewModelProvider(act)[CreateReceptionRecordViewModel::class.java]
    /**
     * Users of the server account with this phone. The tests use users[0] as the main user and
     * users[1] as a family member.
     */
    private val users get() = server.server.accounts.getValue("9001234567").users

    /**
     * Waits up to 15 s until at least one node matches.
     */
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text and then for spinners to clear before clicking. onNodeWithText fails if
     * more than one node carries the text, so each tapped label must be unique on screen.
     */
    private fun tap(text: String) {
        rule.waitForText(text)
        settle()
        rule.onNodeWithText(text).performClick()
    }
    // No spinner left: the page's overlay no longer swallows taps.
    private fun settle() = rule.waitUntil(15000) {
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }
    /**
     * Runs View code on the UI thread, then drains the main looper so posted fragment transactions
     * and click handlers finish before the next step.
     */
    private fun ui(block: () -> Unit) {
        rule.runOnUiThread(block)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Branches tab -> first branch -> record button, as the given user; then specialty, worker, service and, if timed, the first free date and time. */
    private fun book(specialty: String, worker: String, service: String, patient: Int = users[0].PatientId, timed: Boolean = true): Pair<String, String> {
        // Waits for the start screen's branch name and for the activity's loading job to finish
        // before switching the active user.
        rule.waitForText("Клиника на Садовой")
        rule.waitUntil(15000) { act.loading.isCompleted }
        // Switches patient before any navigation, so the booking flow is built for that user.
        UserDataManager.getInstance(act).setActiveUser(patient)
        ui { act.findViewById<View>(R.id.nav_branches)!!.performClick() }
        val branch = { act.findViewById<RecyclerView>(R.id.clinics_rv_list)?.findViewHolderForAdapterPosition(0) }
        // idle() inside the wait lets the RecyclerView lay out; position 0 has no view holder
        // until it does.
        rule.waitUntil(15000) { shadowOf(Looper.getMainLooper()).idle(); branch() != null }
        ui { branch()!!.itemView.performClick() }
        ui { act.findViewById<View>(R.id.andromeda_clinics_btn_record)!!.performClick() }
        tap(specialty)
        tap(worker)
        service(service)
        // timed = false skips date and time, for services whose page shows no schedule.
        if (timed) {
            waitFor(isSelectable())
            rule.onAllNodes(isSelectable()).onFirst().performClick()
            // Time slots are clickable nodes whose text contains ':', such as "09:30".
            val time = hasClickAction() and hasText(":", true)
            waitFor(time)
            rule.onAllNodes(time).onFirst().performClick()
        }
        rule.waitForText("Подтверждение записи")
        // The flow opened from the first branch, whose id is 1, the same branch free() queries.
        assertEquals(1, recordVM.branchId.value)
        // Returns the date as the view model holds it, and the start of the first chosen slot, or
        // an empty string when that list is empty.
        return recordVM.selectedReceptionRecordDate.value.orEmpty() to recordVM.selectedReceptionRecordTime.value!!.firstOrNull()?.time_start.orEmpty()
    }

    private fun service(name: String) {
        tap(name)
        tap("Далее")
    }

    /**
     * Reads the raw free schedule of worker 1 on that date. The tests look for the quoted time to
     * tell whether the slot is still free.
     */
    private fun free(date: String) = URL("http://127.0.0.1:${server.server.port}/schedule?clinicId=1&branchId=1&workerId=1&date=$date").readText()

    // The toast names the visit and the flow leaves for the branches list.
    private fun assertBooked(date: String, time: String, toast: String = "Вы записаны на ${DateUtils.reformatDate(date)} $time") {
        rule.waitUntil(15000) { act.supportFragmentManager.findFragmentById(R.id.main_container) is BranchesFragment }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    /** Confirms the priced basket, picks the method in the dialog (after inDialog) and confirms it on the pay block. */
    private fun payWith(method: String, button: String, inDialog: () -> Unit = {}) {
        // 1500.00 is the price every paying test here expects, so payWith only fits services at
        // that price.
        rule.waitForText("К оплате 1500.00 ₽")
        tap("Подтвердить")
        rule.waitForText(method)
        inDialog()
        tap(method)
        // Waits for idr, the record id later compared between bookings, before pressing the pay
        // block's button.
        rule.waitUntil(15000) { createVM.idr.value != null }
        tap(button)
    }

    @Test
    fun zeroPriceServiceBooksTheTimeWithoutPayment() {
        val (date, time) = book("Терапевт", "Смирнова Ольга Петровна", "Консультация по результатам анализов")
        rule.onNodeWithText("Клиника на Садовой").assertExists()
        tap("Подтвердить")
        assertBooked(date, time)
        // Once booked, the slot's time is gone from the free schedule.
        assertFalse(free(date).contains("\"$time\""))
    }

    // Back from the page of an untimed visit returns to the services; the clinic calls to agree the time.
    @Test
    fun untimedSpecialtySkipsTheTimeAndBooksWithoutPayment() {
        book("Лабораторные анализы", "Лаборатория", "Общий анализ крови", timed = false)
        ui { act.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Выберите услуги")
        // Going back clears the selected services, so the service is picked again below.
        assertEquals(null, recordVM.selectedServices.value)
        service("Общий анализ крови")
        rule.waitForText("Для согласования времени приема с Вами свяжется администратор медицинского центра")
        rule.waitForText("К оплате 600.00 ₽")
        tap("Подтвердить")
        // An untimed booking's toast carries no date or time.
        assertBooked("", "", "Вы записаны")
    }

    @Test
    fun onlinePaymentOffConfirmsAsPayLaterWithoutAChoice() {
        // Online payment is turned off on the server, and the activity's load is rerun and joined
        // so the setting applies before the flow starts.
        server.server.settings["OnlinePayment"] = "false"
        runBlocking { act.load().join() }
        val (date, time) = book("Терапевт", "Смирнова Ольга Петровна", "Приём терапевта")
        rule.waitForText("К оплате 1500.00 ₽")
        tap("Подтвердить")
        assertBooked(date, time)
    }

    @Test
    fun payLaterConfirmsAndFamilyMemberWithoutPolicyIsNotOfferedDms() {
        val (date, time) = book("Терапевт", "Смирнова Ольга Петровна", "Приём терапевта", users[1].PatientId)
        // Checked while the dialog is open and before a method is picked: this family member is
        // not offered DMS.
        payWith("Оплатить в клинике", "Подтвердить") { rule.onNodeWithText("Оплата за счёт ДМС").assertDoesNotExist() }
        assertBooked(date, time)
    }

    @Test
    fun mainUserWithActivePolicyPaysByDms() {
        val (date, time) = book("Терапевт", "Смирнова Ольга Петровна", "Приём терапевта")
        payWith("Оплата за счёт ДМС", "Подтвердить")
        assertBooked(date, time)
    }

    @Test
    fun payNowOpensTheUnpaidBillingPageAndCountsThePromotion() {
        val (date, time) = book("Терапевт", "Смирнова Ольга Петровна", "Приём терапевта")
        // Set after book, on the flow's predefined values, so this record carries promotion 7; the
        // server counts it under "promotionRecord:7".
        recordVM.predefinedValues.promotionId = 7
        payWith("Оплатить онлайн", "Оплатить")
        rule.waitForText("Оплата онлайн")
        rule.waitUntil(15000) { ViewModelProvider(act)[UserConsentViewModel::class.java].paymentIntent != null }
        // The "Оплатить" inside the dialog, not the pay block's button with the same text.
        rule.onNode(hasText("Оплатить") and hasAnyAncestor(isDialog())).performClick()
        assertBooked(date, time)
        // The payment page opens as an ACTION_VIEW intent pointing at the test server. Fetching it
        // checks that it names this record's id.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("http://127.0.0.1:${server.server.port}/payment/page?orderId="))
        assertTrue(URL(intent.dataString).readText().contains("Оплата записи №${createVM.idr.value}"))
        // The server's counter shows the promotion was sent exactly once.
        rule.waitUntil(5000) { server.server.statistics["promotionRecord:7"] == 1 }
    }

    // Each booking starts afresh: after a paid one, the next waits for its own "Подтвердить" and makes its own record.
    @Test
    fun secondBookingAfterPayNowMakesItsOwnRecord() {
        book("Терапевт", "Смирнова Ольга Петровна", "Приём терапевта")
        payWith("Оплатить онлайн", "Оплатить")
        rule.waitUntil(15000) { ViewModelProvider(act)[UserConsentViewModel::class.java].paymentIntent != null }
        rule.onNode(hasText("Оплатить") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(15000) { act.supportFragmentManager.findFragmentById(R.id.main_container) is BranchesFragment }
        // Kept so the second booking can be checked for a different record id.
        val first = createVM.idr.value
        // The home tab leaves the finished flow, so book can start again from its usual first
        // screen.
        ui { act.findViewById<View>(R.id.nav_home)!!.performClick() }
        val (date, time) = book("Терапевт", "Смирнова Ольга Петровна", "Консультация по результатам анализов")
        rule.waitForIdle()
        // No online-payment screen is carried over from the first booking.
        rule.onNodeWithText("Оплата онлайн").assertDoesNotExist()
        // The slot is still free before confirming, so nothing was booked before "Подтвердить".
        assertTrue(free(date).contains("\"$time\""))
        tap("Подтвердить")
        assertBooked(date, time)
        assertNotEquals(first, createVM.idr.value)
        assertFalse(free(date).contains("\"$time\""))
    }

    @Test
    fun slotTakenMeanwhileShowsTheErrorAndReenablesTheControls() {
        val (date, time) = book("Педиатр", "Козлов Дмитрий Андреевич", "Приём педиатра")
        // This worker's notice says booking requires prepayment.
        rule.onNodeWithText("Запись к выбранному врачу возможна только при условии предоплаты").assertExists()
        // Another patient takes the same worker, date and time straight through the API, so the
        // confirmation below meets a slot that is already taken.
        Api.post<Map<String, Any>>(act, "record/create", mapOf("clinicId" to 1, "branchId" to 1, "patientId" to users[1].PatientId,
            "workerId" to 2, "date" to date, "times" to listOf(time), "paymentType" to 1))
        // Switches the payment method to DMS before confirming.
        tap("Изменить")
        tap("Оплата за счёт ДМС")
        tap("Подтвердить")
        rule.waitForText("Это время уже занято")
        // After the error, once the spinner is gone, both buttons accept input again.
        settle()
        rule.onNodeWithText("Подтвердить").assertIsEnabled()
        rule.onNodeWithText("Изменить").assertIsEnabled()
    }
}
