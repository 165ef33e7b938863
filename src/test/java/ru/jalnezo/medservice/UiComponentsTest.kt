/*
 * Tests shared Compose components (dialog, dropdown field, buttons) and a payment mapping on a
 * bare ComponentActivity. Each test holds its inputs in mutableStateOf outside setContent, so it
 * can change them mid-test and drive recomposition. It acts through semantics nodes and then
 * checks recorded callbacks, node counts or text layout. Native graphics mode makes drawing into a
 * bitmap produce real pixels, which the font-scaling test reads.
 */
package ru.jalnezo.medservice

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.ui.*

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiComponentsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    // Matches any node that carries text, for counting text nodes.
    private val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)

    @Test
    fun confirmationDialogAcceptsDeclinesAndFallsBackToDismiss() {
        val calls = mutableListOf<String>()
        var form by mutableStateOf(0)
        rule.setContent {
            if (form == 0) ConfirmationDialog("Заголовок", onAccept = { calls += "accept" }, onDecline = { calls += "decline" },
                onDismiss = { calls += "dismiss" }) { Text("Тело") }
            else ConfirmationDialog(message = "Сообщение", onAccept = {}, onDismiss = { calls += "dismiss" })
        }
        rule.onNodeWithText("Заголовок").assertIsDisplayed()
        rule.onNodeWithText("Тело").assertIsDisplayed()
        // Да calls onAccept and Нет calls onDecline, in that order.
        rule.onNodeWithText("Да").performClick()
        rule.onNodeWithText("Нет").performClick()
        // Recomposes into the second dialog, which has no title and no onDecline.
        form = 1
        rule.onNodeWithText("Сообщение").assertIsDisplayed()
        rule.onAllNodes(texts).assertCountEquals(3) // message and two buttons: no title
        // Without onDecline, Нет falls back to onDismiss, which gives the third entry.
        rule.onNodeWithText("Нет").performClick()
        assertEquals(listOf("accept", "decline", "dismiss"), calls)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun dropdownFieldIsReadOnlyOpensTheMenuAndShowsOnlyAGivenPlaceholder() {
        var value by mutableStateOf("")
        var placeholder by mutableStateOf<String?>("Выберите")
        rule.setContent {
            // Expanded lives inside the composition, so the menu box opens and closes it.
            var expanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(expanded, { expanded = it }) {
                DropdownTextEdit(value, placeholder, expanded)
                ExposedDropdownMenu(expanded, { expanded = false }) {
                    DropdownMenuItem({ Text("Пункт") }, { value = "Пункт"; expanded = false })
                }
            }
        }
        rule.onNodeWithText("Выберите").assertIsDisplayed()
        // The field is found by its set-text action.
        val field = rule.onNode(hasSetTextAction())
        field.performClick()
        rule.onNodeWithText("Пункт").performClick()
        field.performTextInput("x")
        // Typed input is ignored and the chosen item stays: the field is read-only.
        field.assert(hasText("Пункт"))
        placeholder = null
        value = ""
        // With no placeholder and an empty value, not even the unmerged tree has a text node.
        rule.onAllNodes(texts, useUnmergedTree = true).assertCountEquals(0)
    }

    @Test
    fun loadingButtonsDisableAtOnceAndSpinOnlyAfter250ms() {
        var loading by mutableStateOf(false)
        var clicks = 0
        // With a manual clock, each wait is exactly the time passed to advanceTimeBy.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            Column {
                PrimaryButton("Большая", isLoading = loading) { clicks++ }
                PrimaryButtonSmall("Малая", isLoading = loading) { clicks++ }
            }
        }
        fun load(on: Boolean, ms: Long, spinners: Int) {
            loading = on
            // Applies the state change so that the recomposition run by the clock advance sees it.
            Snapshot.sendApplyNotifications()
            rule.mainClock.advanceTimeBy(ms)
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), true).assertCountEquals(spinners)
            listOf("Большая", "Малая").forEach { rule.onNodeWithText(it).performClick() }
        }
        // Not loading: both clicks count, so clicks is 2.
        load(false, 0, 0)
        // After 200 ms of loading, no spinner shows yet and both clicks are ignored, so clicks
        // stays 2.
        load(true, 200, 0)
        assertEquals(2, clicks)
        load(false, 400, 0) // a short load never shows the spinner
        // After 300 ms of loading, both buttons spin. The clicks before this call raised the count
        // to 4, and these ones are ignored.
        load(true, 300, 2)
        assertEquals(4, clicks)
    }

    @Test
    fun scaleableButtonShrinksItsFontUntilTheTextFitsOneLine() {
        val text = "Обновить все документы пациента"
        rule.setContent { Box(Modifier.width(120.dp)) { PrimaryButtonScaleable(text, Modifier.fillMaxWidth()) {} } }
        val node = rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
        // Reads the text's layout result through its semantics action. One node gives exactly one
        // result.
        val layout = mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
        // The 120 dp width forces the text below 15 sp to fit on a single line without overflow.
        assertTrue(!layout.didOverflowWidth && layout.lineCount == 1 && layout.layoutInput.style.fontSize < 15.sp)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val b = node.boundsInWindow
        val pixels = (b.left.toInt() until b.right.toInt()).flatMap { x -> (b.top.toInt() until b.bottom.toInt()).map { bitmap.getPixel(x, it) } }
        // A single colour inside the text bounds would mean no glyphs were drawn.
        assertTrue("the text is drawn", pixels.distinct().size > 1)
    }

    @Test
    fun paymentAndSecondaryButtonsClick() {
        val clicks = mutableListOf<String>()
        rule.setContent {
            Column {
                PaymentButton("Оплатить") { clicks += "pay" }
                PaymentButton("Нельзя", enabled = false) { clicks += "disabled" }
                SecondaryButton("Назад") { clicks += "back" }
            }
        }
        listOf("Оплатить", "Нельзя", "Назад").forEach { rule.onNodeWithText(it).performClick() }
        // The disabled button ignores its click.
        assertEquals(listOf("pay", "back"), clicks)
    }

    @Test
    fun onlyPayByDmsMapsToTheDmsPaymentType() = assertEquals(
        "None=Person NoPayment=Person PayLater=Person PayNow=Person PayByDMS=DMS",
        PaymentMethod.entries.joinToString(" ") { "$it=${it.toPaymentType()}" })
}
