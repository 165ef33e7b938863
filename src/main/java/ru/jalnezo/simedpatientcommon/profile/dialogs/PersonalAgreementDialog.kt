/*
 * Draws a card with a title, a body and two buttons. The body shows agreementError if one is set,
 * a loading indicator while document is null, and otherwise the HTML content in a scrollable text.
 * The composable keeps no state except the text's scroll position, so the caller owns loading and
 * answers. Accept is offered only for a loaded document with no error. Reject is always offered.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * The consent to personal data processing: the document (HTML), or agreementError when it could
 * not be had, or a loading indicator. Either answer closes the dialog.
 */
@Composable
fun PersonalAgreementDialog(
    document: DocumentData?,
    agreementError: String?,
    onUcConfirmReject: () -> Unit,
    onUcConfirmAccept: () -> Unit,
    onAgreementDismiss: () -> Unit,
) = Dialog(onDismissRequest = onAgreementDismiss) {
    // fillMaxHeight(0.85f) caps the card at 85% of the dialog's height. The rounded white
    // background comes before padding, so the 15.dp padding lies inside the card.
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.85f)
            .background(Color.White, RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        TextH3("Согласие на обработку персональных данных")
        // weight(1f) gives the box all the height left after the title and the buttons. A long
        // document scrolls inside it instead of pushing the buttons out of view.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The order of the branches matters. An error wins even when a document is also
            // present.
            when {
                agreementError != null -> PrimaryTextError(agreementError)
                // No error and no document means the load is still running.
                document == null -> LoadingIndicator()
                else -> Text(AnnotatedString.fromHtml(document.content), Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
            }
        }
        // Each button takes weight(1f), so the two share the row's width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(15.dp)) {
            // Disabled while loading or after an error, so consent can only be given to a text
            // that was actually shown.
            PrimaryButton("Принимаю", Modifier.weight(1f), enabled = document != null && agreementError == null) {
                // The answer callback runs before onAgreementDismiss, so the caller records the
                // choice before it hides the dialog.
                onUcConfirmAccept(); onAgreementDismiss()
            }
            // Has no enabled condition, so the user can decline even when the document failed to
            // load.
            PrimaryButton("Отказываюсь", Modifier.weight(1f)) {
                onUcConfirmReject(); onAgreementDismiss()
            }
        }
    }
}
