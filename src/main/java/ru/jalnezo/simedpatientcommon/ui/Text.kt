/*
 * Styled text composables over material3 Text with resource colours and sizes, plus two tappable
 * variants. ClickableText hands its own string back on a click. LinkifyText finds URLs with a
 * regex, underlines them, and opens a tapped one in an ACTION_VIEW intent. LinkifyText keeps the
 * latest TextLayoutResult in state so it can turn a tap position into a character offset and check
 * it against the found URL ranges. Taps outside any link go to its onClick with the position.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * dimensionResource returns Dp, and its number is then reused as sp. For example, a 24 dp dimen
 * gives 24 sp text, which also scales with the user's font size.
 */
@Composable
fun TextH1(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, color: Color = colorResource(R.color.colorBlackText)) =
    Text(text, modifier, color, dimensionResource(R.dimen.head_fragment).value.sp, fontWeight = FontWeight.Bold, textAlign = textAlign)

@Composable
fun TextH3(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, color: Color = colorResource(R.color.colorBlackText)) =
    Text(text, modifier, color, 18.sp, fontWeight = FontWeight.Bold, textAlign = textAlign)

@Composable
fun TextH4(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, color: Color = colorResource(R.color.colorBlackText)) =
    Text(text, modifier, color, 16.sp, fontWeight = FontWeight.SemiBold, textAlign = textAlign)

@Composable
fun PrimaryText(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, color: Color = colorResource(R.color.colorBlackText)) =
    Text(text, modifier, color, dimensionResource(R.dimen.default_text_size).value.sp, textAlign = textAlign)

/**
 * Identical to PrimaryText except that the colour defaults to the warning colour.
 */
@Composable
fun PrimaryTextError(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, color: Color = colorResource(R.color.colorWarning)) =
    PrimaryText(text, modifier, textAlign, color)

@Composable
fun SecondaryText(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, color: Color = colorResource(R.color.colorTextSecondary)) =
    Text(text, modifier, color, 14.sp, textAlign = textAlign)

@Composable
fun SecondaryBoldText(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, color: Color = colorResource(R.color.colorTextSecondary)) =
    Text(text, modifier, color, 14.sp, fontWeight = FontWeight.Bold, textAlign = textAlign)

/**
 * Takes no colour or alignment: the placeholder colour and default text size are fixed.
 */
@Composable
fun PlaceholderText(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, colorResource(R.color.placeholderText), dimensionResource(R.dimen.default_text_size).value.sp)

/** A link-styled text; a tap hands the text itself to onClick. */
@Composable
fun ClickableText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    onClick: (String) -> Unit,
) = Text(
    text,
    modifier.clickable { onClick(text) },
    colorResource(R.color.colorPrimary),
    fontSize,
    textDecoration = TextDecoration.Underline,
    textAlign = textAlign
)

private val urlRegex = Regex("""(?:https?://|www\.)[^\s<>"]*[^\s<>".,;:!?)]""")

/** Text whose URLs are drawn in linkColor and open in a viewer; a tap elsewhere goes to onClick. */
@Composable
fun LinkifyText(
    text: String,
    modifier: Modifier = Modifier,
    linkColor: Color = colorResource(R.color.colorPrimary),
    color: Color = Color.Unspecified,
    onClick: (Offset) -> Unit = {},
) {
    val context = LocalContext.current
    // Matches are recomputed only when text changes. They are also the pointerInput key, so new
    // text restarts the gesture handler with the new ranges.
    val links = remember(text) { urlRegex.findAll(text).toList() }
    // Set by onTextLayout after the text is laid out. A tap before that gets a null index and goes
    // to onClick.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // rememberUpdatedState lets the long-running gesture coroutine call the newest onClick without
    // restarting when the caller passes a new lambda.
    val onTextClick by rememberUpdatedState(onClick)
    val annotated = buildAnnotatedString {
        append(text)
        links.forEach {
            // Regex ranges are inclusive while addStyle's end is exclusive, hence last + 1. A
            // match over 4..20 styles characters 4 until 21.
            addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), it.range.first, it.range.last + 1)
        }
    }
    Text(
        annotated,
        modifier.pointerInput(links) {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                // A gesture that ends in cancellation yields null and does nothing, neither
                // opening a link nor calling onClick.
                val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                // Consumed, so a press detector around this text does not take the tap again.
                up.consume()
                // getOffsetForPosition returns the nearest character offset, so a tap in empty
                // space beside a link can still land on it.
                val index = layout?.getOffsetForPosition(up.position)
                // The range is inclusive, so a tap on a link's last character still counts as a
                // hit.
                val link = links.firstOrNull { index != null && index in it.range }?.value
                if (link == null) onTextClick(up.position)
                else runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (link.startsWith("www.")) "http://$link" else link)))
                }
            }
        },
        color = color,
        onTextLayout = { layout = it }
    )
}
