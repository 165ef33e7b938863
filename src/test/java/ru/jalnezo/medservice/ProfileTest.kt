/*
 * Drives the profile page and its flows against the server's account "9001234567". It covers the
 * family list and policy, choosing the main user, logout and sign-in with another account,
 * deleting a profile, registering a main user or a family member, the identity document and the
 * age limit for new members. Helpers find Compose nodes by text or semantics. fill types into
 * editable fields by their order on screen, so the field order of each form matters. After UI
 * actions the tests check the server's account objects directly, polling with waitUntil where the
 * request runs in the background.
 */
package ru.jalnezo.medservice

import android.view.View
import android.os.Looper
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import stubs.server.Account

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ProfileTest {
    @get:Rule(order = 0) val server = ServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val account get() = server.server.accounts["9001234567"]!!
    private val mainId get() = account.users[0].PatientId

    private fun openProfile() {
        rule.waitForText("Клиника на Садовой")
        rule.runOnUiThread { rule.activity.findViewById<View>(R.id.nav_profile)!!.performClick() }
        rule.waitForText("Петров Миша Иванович")
    }

    private fun click(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).onLast().performClick().also { rule.waitForIdle() }

    /**
     * Waits up to 5 s until no node contains the text.
     */
    private fun gone(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }

    /** Types into the editable fields from the first one on (empty strings skip a field). */
    private fun fill(vararg values: String) = values.forEachIndexed { i, v ->
        if (v.isNotEmpty()) rule.onAllNodes(hasSetTextAction())[i].performTextClearance().also { rule.onAllNodes(hasSetTextAction())[i].performTextInput(v) }
    }

    private fun assertNoToast() {
        // Sleeps so a toast from background work has time to arrive, then passes only if no toast
        // was shown at all.
        Thread.sleep(1500)
        rule.waitForIdle()
        assertNull(ShadowToast.getLatestToast())
    }

    private fun openSelectUser() {
        // The first clickable node showing ИП opens the main-user selection.
        rule.onAllNodes(hasText("ИП") and hasClickAction()).onFirst().performClick()
        rule.waitForText("Выберите основного пользователя")
    }

    private fun tickConsent() = rule.onNode(isToggleable()).performClick()

    /** Taps the "персональных данных" words of the consent line. */
    private fun openAgreement() {
        val node = rule.onNodeWithText("персональных данных", true)
        val layout = mutableListOf<TextLayoutResult>()
        node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // Uses the box of the second-to-last character, so the tap lands near the end of the line
        // rather than at the node's centre.
        val box = layout[0].getBoundingBox(layout[0].layoutInput.text.length - 2)
        node.performTouchInput { click(box.center) }
    }

    /** The page's text-less buttons: 0 logout, 1 add member. */
    private fun iconButton(i: Int) =
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Мой профиль")) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))[i]

    private fun openAddMember() {
        openProfile()
        iconButton(1).performClick()
        rule.waitForText("Соглашаюсь на обработку", true)
    }

    @Test
    fun profileShowsFamilyBannerPolicyAndSelectsMainUser() {
        openProfile()
        // The account phone appears in two places.
        rule.onAllNodesWithText("+79001234567", true).assertCountEquals(2)
        rule.onNodeWithText("Петрова Анна Викторовна").assertExists()
        rule.waitForText("Укажите документ, удостоверяющий личность")
        rule.onNodeWithContentDescription("Скрыть").performClick()
        // Hiding the banner removes its text.
        gone("Укажите документ")

        click("Политика конфиденциальности")
        // The policy link opens the server's /policy page.
        assertEquals("http://127.0.0.1:${server.server.port}/policy", shadowOf(rule.activity).nextStartedActivity.dataString)

        openSelectUser()
        click("Петрова Анна Викторовна")
        // The wife's id is one above the main user's, and the server records her as main.
        rule.waitUntil(5000) { account.mainUserId == mainId + 1 }
        // The avatar button now shows her initials.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("АП") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }

        rule.onAllNodes(hasText("АП") and hasClickAction()).onFirst().performClick()
        rule.waitForText("Выберите основного пользователя")
        click("Добавить пользователя")
        rule.waitForText("Соглашаюсь на обработку", true)
    }

    @Test
    fun logoutSignsInAgainAndDeletedProfileRegistersNewMainUser() {
        val other = server.server.user("Олег", "Смирнов", "Петрович", "M", "1970-03-03", null, true).apply { Phone = "9000000000" }
        openProfile()
        // A second account is added on the server after the profile is open, so signing in after
        // logout finds it.
        server.server.accounts["9000000000"] = Account("9000000000", other.PatientId, mutableListOf(other))
        iconButton(0).performClick()
        rule.waitForText("Смирнов Олег Петрович")
        assertEquals("9000000000", SettingsManager.getPhone(rule.activity))

        // Code resend is blocked for 5 s so the countdown can be checked.
        server.server.codeBlockSecs = 5
        click("Удалить профиль")
        rule.waitForText("+79000000000", true)
        click("Принять")
        rule.waitForText("Введите код из СМС", true)
        rule.waitForText("Запрос следующего кода возможен через 5 сек.", true)
        // Moves the main looper's clock on one second, so the countdown reads 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.waitForText("Запрос следующего кода возможен через 4 сек.", true)
        rule.waitUntil(5000) { server.server.codes["9000000000"] != null }
        fill(server.server.codes["9000000000"]!!)
        click("Подтвердить")
        rule.waitForText("+7 (900) 000-00-00")
        // Deleting leaves the account with no users, and the app asks to register a main user.
        assertEquals(0, server.server.accounts["9000000000"]!!.users.size)

        fill("Смирнова", "Ольга", "Олеговна", "05051990")
        tickConsent()
        click("Подтвердить")
        rule.waitForText("Смирнова Ольга Олеговна")
        val user = server.server.accounts["9000000000"]!!.users.single()
        assertEquals(user.PatientId, server.server.accounts["9000000000"]!!.mainUserId)
        assertEquals("9000000000", user.Phone)
        // The new user becomes main, gets the account's phone and gender W.
        assertEquals("W", user.Gender)
    }

    @Test
    fun accountLoadedWithoutMainUserRegistersOne() {
        rule.waitForText("Клиника на Садовой")
        account.users.clear()
        account.mainUserId = null
        // Empties the account on the server and waits for load to finish, so the app sees an
        // account with no main user.
        runBlocking { rule.activity.load().join() }
        rule.runOnUiThread { rule.activity.findViewById<View>(R.id.nav_profile)!!.performClick() }
        rule.waitForText("+7 (900) 123-45-67")
        fill("Петров", "Пётр", "Петрович", "01011980")
        tickConsent()
        click("Подтвердить")
        rule.waitForText("Петров Пётр Петрович")
        assertEquals(account.users.single().PatientId, account.mainUserId)
    }

    @Test
    fun addMemberValidatesShowsAgreementAndJoinsFamily() {
        openAddMember()
        // Confirming empty fields, then 31.02.2016, a date that does not exist, adds no one: the
        // button stays enabled and there are still three users.
        tickConsent()
        click("Подтвердить")
        fill("Петрова", "Ольга", "Ивановна", "31022016")
        click("Подтвердить")
        rule.onNodeWithText("Подтвердить").assertIsEnabled()
        assertEquals(3, account.users.size)

        fill("", "", "", "01022016")
        openAgreement()
        // The agreement text carries the typed name and the date as dd.MM.yyyy.
        rule.waitForText("Я, Петрова Ольга Ивановна, 01.02.2016 г.р.", true)
        click("Отказываюсь")
        // Refusing unticks the consent and accepting ticks it.
        rule.onNode(isToggleable()).assertIsOff()
        openAgreement()
        click("Принимаю")
        rule.onNode(isToggleable()).assertIsOn()
        click("Подтвердить")
        rule.waitForText("Петрова Ольга Ивановна")
        rule.waitForText("Моя семья")
        // The typed 01022016 is stored as 2016-02-01.
        assertEquals(listOf("Петрова", "2016-02-01", "W"), account.users.last().let { listOf(it.Surname, it.Birthdate, it.Gender) })
    }

    private fun openDocumentFromBanner() {
        openProfile()
        rule.waitForText("Укажите документ, удостоверяющий личность")
        click("Укажите документ, удостоверяющий личность")
        rule.waitForText("СНИЛС")
    }

    @Test
    fun identityDocumentSavesAndGoesBack() {
        openDocumentFromBanner()
        click("Сохранить")
        // Saving the empty form shows no toast.
        assertNoToast()
        // Fields in order: series, number, issue date, issuer, SNILS.
        fill("4511", "654321", "01022010", "ОВД Лесной", "11223344595")
        click("Сохранить")
        rule.waitForText("Моя семья")
        gone("Укажите документ")
        // Reads the server's identityDoc endpoint over HTTP and checks that the SNILS is stored
        // under iian.
        assertTrue(URL("http://127.0.0.1:${server.server.port}/identityDoc?patientId=$mainId").readText().contains("\"iian\":\"11223344595\""))
    }

    @Test
    fun wrongSnilsChecksumBlocksSaving() {
        openDocumentFromBanner()
        // By the standard SNILS check, digits 1 1 2 2 3 3 4 4 5 weighted 9 down to 1 sum to 95, so
        // the ending 95 is valid and 96 is refused with no toast.
        fill("4511", "654321", "01022010", "ОВД Лесной", "11223344596")
        click("Сохранить")
        assertNoToast()
        rule.onNodeWithText("СНИЛС").assertExists()
        fill("", "", "", "", "11223344595")
        click("Сохранить")
        rule.waitForText("Моя семья")
    }

    @Test
    fun underageModeRejectsAdultMember() {
        rule.waitForText("Клиника на Садовой")
        // Allows only members up to age 10 and reloads so the app picks it up.
        server.server.settings += mapOf("RegisteringAdditionClients" to "2", "MaxAgeForLegalPersonNeeded" to "10")
        rule.activity.load()
        rule.waitUntil(5000) { SettingsManager.getIntOption(rule.activity, SettingType.MaxAgeForLegalPersonNeeded) == 10 }
        openAddMember()
        rule.onNodeWithText("Можно зарегистрировать только несовершеннолетних членов семьи").assertExists()
        fill("Петров", "Олег", "Иванович", "01012010")
        tickConsent()
        click("Подтвердить")
        // An adult member is refused with a toast and nothing is added.
        assertEquals("Пользователь должен быть несовершеннолетним", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Подтвердить").assertIsEnabled()
        assertEquals(3, account.users.size)
    }

    @Test
    fun userWithoutBarcodeNeedsClinicConfirmation() {
        openProfile()
        openSelectUser()
        click("Петров Миша Иванович")
        // Choosing the son brings up the unconfirmed-user prompt; after Да it closes and the main
        // user is still the original one.
        rule.waitForText("Пользователь не подтверждён")
        click("Да")
        gone("Пользователь не подтверждён")
        assertEquals(mainId, account.mainUserId)
    }
}
