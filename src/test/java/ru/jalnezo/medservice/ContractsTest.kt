/*
 * Drives a user's profile info page and the contract flow: changing a family member's role and
 * removing them, signing with an SMS code, fetching and opening the signed PDFs, saving one to
 * Downloads, and the states DocumentViewModel gives. Tests change and read the account
 * "9001234567" on the server in ServerRule directly, then poll the screen with until, which idles
 * between sleeps so that posts from IO threads reach the main looper. Signing goes through the
 * activity-scoped PhoneConfirmationModel: requestCode clears the server's codes, asks for a new
 * one and returns it, and checkCode submits a code. The screen is fixed at 411 by 891 dp.
 */
package ru.jalnezo.medservice

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.core.view.children
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ContractRepository

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ContractsTest {
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The tests use index 0 as the main user, 1 as the wife and 2 as the son.
     */
    private val users get() = server.server.accounts["9001234567"]!!.users
    private val app get() = rule.activity.application
    /**
     * Builds a new DBHelper on each access; the tests use it to set and check document statuses by
     * GUID.
     */
    private val docDB get() = ReceptionRecordDocumentsDBHelper(DBHelper(app).writableDatabase)

    /**
     * Matches by substring and returns a Boolean instead of asserting, so it can sit inside an
     * until poll.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()
    /** Idles the main looper too, for posts from IO threads (runOnUiThread). */
    private fun until(c: () -> Boolean) {
        // 75 tries with 200 ms sleeps give about a 15 second limit before the "timeout" failure.
        repeat(75) { rule.waitForIdle(); if (c()) return; Thread.sleep(200) }
        fail("timeout")
    }
    /**
     * Takes the last match when several nodes show the text; the scroll is tried and its failure
     * ignored, because not every node sits in a scrollable container.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick().also { rule.waitForIdle() }

    /** Opens ProfileInfoPage of the user listed as name. */
    private fun openInfo(name: String) {
        rule.waitForText("Клиника на Садовой")
        rule.runOnUiThread { rule.activity.findViewById<View>(R.id.nav_profile)!!.performClick() }
        rule.waitForText(name)
        rule.onAllNodesWithText(name).onLast().performClick()
        rule.waitForText("Договор на оказание услуг")
    }

    /** Opens UserContractDialog for the shown user, with the contract HTML of the stand-in loaded. */
    private fun openSignDialog() {
        click("Подписать договор")
        rule.waitForText("Прочитайте до конца", true)
    }

    /** The contract's WebView, in the dialog's window. */
    private fun webView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The dialog has its own window outside the activity's decor view, so every root known to
        // WindowManagerGlobal is searched; firstNotNullOf throws if none holds a WebView.
        val windows = WindowManagerGlobal.getInstance()
        return windows.viewRootNames.firstNotNullOf { find(windows.getRootView(it)) }
    }

    private fun phoneModel() = ViewModelProvider(rule.activity)[PhoneConfirmationModel::class.java]

    /** Asks for the signing code as "Подписать" would and returns the code the stand-in made. */
    private fun requestCode(patientId: Int): String {
        // Clearing first makes the poll wait for the code from this request, not from an earlier
        // one.
        server.server.codes.clear()
        rule.runOnUiThread { phoneModel().requestCode(PhoneConfirmDialogMode.SignContract, patientId) }
        until { server.server.codes.isNotEmpty() }
        return server.server.codes["9001234567"]!!
    }

    @Test
    fun familyMemberInfoShowsPoliciesChangesRoleAndIsDeleted() {
        val wife = users[1]
        openInfo("Петрова Анна Викторовна")
        rule.onNodeWithText("Супруг(а)").assertExists()
        // Exactly one node shows the patronymic on its own.
        rule.onAllNodesWithText("Викторовна").assertCountEquals(1)
        rule.waitForText("№ ДМС-0067890")
        rule.onNodeWithText("Истёк").assertExists()
        // Her page shows her expired policy but not the main user's policy number.
        assertFalse(has("ДМС-0012345"))

        rule.onNodeWithText("Супруг(а)").performClick()
        click("Отец/мать")
        // The role change reaches the server's copy of the user as Role 3 before the screen is
        // checked.
        until { wife.Role == 3 }
        rule.waitForText("Отец/мать")

        // The third clickable node is the delete control; this index depends on the page's layout.
        rule.onAllNodes(hasClickAction())[2].performClick()
        rule.waitForText("Удалить члена семьи из профиля?")
        click("Да")
        // The server drops her first, then the page shows the rest of the family without her.
        until { users.none { it.PatientId == wife.PatientId } }
        rule.waitForText("Петров Миша Иванович")
        until { !has("Петрова Анна") }
    }

    @Test
    fun signingWithTheRightCodeSignsFetchesPdfsAndOpensThemThroughTheSelection() {
        val son = users[2]
        val repo = ContractRepository.getInstance(app)
        val seen = mutableListOf<ActionStatus?>()
        // Unconfined runs the collector without dispatching, so each state the repository emits
        // for the son is recorded in order.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { repo.states.collect { seen += it[son.PatientId]?.status } }
        openInfo("Петров Миша Иванович")
        rule.onNodeWithText("Договор не подписан").assertExists()
        openSignDialog()
        // The scroll gate: the contract is not read to its end yet.
        rule.onNodeWithText("Подписать").assertIsNotEnabled()
        // A contract that fits on the page counts as read once it has loaded.
        rule.runOnUiThread { webView().let { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") } }
        // Once the page has finished loading, the sign button is enabled.
        rule.onNodeWithText("Подписать").assertIsEnabled()
        val code = requestCode(son.PatientId)
        rule.runOnUiThread { phoneModel().checkCode(code) }
        rule.waitForText("Договор подписан")
        // The dialog closes after a successful signing.
        until { !has("Прочитайте до конца") }
        watch.cancel()
        val i = seen.indexOf(ActionStatus.Sent)
        // Sent must appear and Success must come later; the recorded list is printed if the check
        // fails.
        assertTrue("$seen", i >= 0 && seen.indexOf(ActionStatus.Success) > i)

        until { repo.states.value[son.PatientId]?.fileStatus == ReceptionDocumentStatus.Success }
        val docs = repo.states.value[son.PatientId]!!.documents!!
        // Signing yields two documents.
        assertEquals(2, docs.size)
        docs.forEach {
            // Each PDF is stored in filesDir under its GUID, starts with the PDF header, and is
            // marked Success in the database.
            assertTrue(File(app.filesDir, it.documentGUID).readText().startsWith("%PDF"))
            assertEquals(ReceptionDocumentStatus.Success, docDB.getDocumentStatus(it.documentGUID))
        }
        click("Открыть договор")
        rule.waitForText("Просмотр документов")
        // With two documents a selection opens first; picking the consent shows its file and a
        // save button.
        click("Согласие законного представителя")
        rule.waitForText("consent_${son.PatientId}.pdf")
        rule.onNodeWithText("Сохранить").assertExists()
    }

    @Test
    fun wrongCodeShowsItsErrorAndSignsNothing() {
        val son = users[2]
        openInfo("Петров Миша Иванович")
        openSignDialog()
        requestCode(son.PatientId)
        rule.runOnUiThread { phoneModel().checkCode("00000") }
        // A rejected code shows as a toast and in codeError, the dialog stays open, and the
        // repository holds no status for the son.
        until { ShadowToast.getTextOfLatestToast() == "Неверный код" }
        assertEquals("Неверный код", phoneModel().codeError.value)
        rule.onNodeWithText("Прочитайте до конца", true).assertExists()
        assertNull(ContractRepository.getInstance(app).states.value[son.PatientId]?.status)
    }

    @Test
    fun oneContractOpensStraightOnItsPageAndSavesToDownloads() {
        val main = users[0]
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).apply {
            // Together with the stream registered for Downloads/1, this lets the bytes of the
            // saved file be captured in out.
            setNextDatabaseIdForInserts(0)
            registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        }
        openInfo("Петров Иван Сергеевич")
        rule.waitForText("Договор подписан")
        rule.waitForText("Открыть договор")
        click("Открыть договор")
        rule.waitForText("contract_${main.PatientId}.pdf")
        // With a single contract the viewer opens directly, with no selection screen.
        assertFalse(has("Просмотр документов"))
        click("Сохранить")
        until { ShadowToast.getTextOfLatestToast() == "Файл сохранён в папку \"Загрузки\"" }
        assertTrue(String(out.toByteArray()).startsWith("%PDF"))
        // After the save a chooser starts, wrapping a PDF intent served through the app's
        // FileProvider authority.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", open.type)
        assertEquals("ru.jalnezo.medservice.fileprovider", open.data!!.authority)
    }

    @Test
    fun documentViewModelStates() {
        rule.waitForText("Клиника на Садовой")
        // Built directly, so the tests control each case; reset before each open clears the
        // previous case's state.
        val model = DocumentViewModel(app)
        fun open(status: ReceptionDocumentStatus, file: Boolean): DocumentViewModel {
            // The GUID differs per case, so each case has its own file and database row.
            val doc = ReceptionDocumentEntity("g-$status-$file", "a.pdf", "A")
            File(app.filesDir, doc.documentGUID).apply { if (file) writeText("%PDF") else delete() }
            docDB.setDocumentStatus(doc.documentGUID, status)
            model.reset()
            model.openDocument(doc, 1)
            return model
        }
        // Unknown status gives the refresh error and no file, even with the file on disk.
        open(ReceptionDocumentStatus.Unknown, true).run {
            assertEquals("Невозможно загрузить файл. Попробуйте обновить данные.", getError().value)
            assertNull(getFile().value); assertFalse(isLoading().value)
        }
        // Error status with no file gives the re-request error and stops loading.
        open(ReceptionDocumentStatus.Error, false).run {
            assertEquals("Не удалось загрузить документ. Попробуйте запросить его повторно.", getError().value)
            assertFalse(isLoading().value)
        }
        // Error status with the file on disk opens it with no error, so the file on disk decides
        // over the stored status.
        open(ReceptionDocumentStatus.Error, true).run { assertNotNull(getFile().value); assertNull(getError().value) }
        // Loading status with no file reports loading and no file yet.
        open(ReceptionDocumentStatus.Loading, false).run { assertTrue(isLoading().value); assertNull(getFile().value) }
    }
}
