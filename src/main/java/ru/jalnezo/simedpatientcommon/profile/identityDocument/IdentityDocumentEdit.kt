/*
 * Renders the identity-document edit form. Its values live in an activity-scoped
 * IdentityDocumentEditViewModel rather than in composition, so other code in the same activity can
 * call validate or read identityDocument. remember keyed on document and type calls model.init
 * once per new input. Each field's onValueChange filters the text and clears that field's invalid
 * flag, so marks set by validate disappear as soon as the user edits.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.FormRow
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * number=true gives a single-line numeric keyboard. number=false gives a multi-line field with
 * sentence capitalisation.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    isError: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    number: Boolean = true,
    mask: VisualTransformation = VisualTransformation.None,
    onValueChange: (String) -> Unit,
) = Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // The label sits above the input, spaced 4.dp apart.
    SecondaryText(label)
    // singleLine follows number, so only the free-text field can wrap. The mask changes only what
    // is displayed; the value keeps the raw text.
    TextEdit(
        value, onValueChange, Modifier.fillMaxWidth(), enabled, isError = isError, singleLine = number,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number)
        else KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        visualTransformation = mask,
    )
}

/** The document's fields, kept in the activity's IdentityDocumentEditViewModel and filled from document. */
@Composable
fun IdentityDocumentEdit(document: IdentityDocument?, type: IdentityDocumentType, enabled: Boolean) {
    // The cast throws outside a ComponentActivity. Every caller in that activity gets the same
    // model instance.
    val model: IdentityDocumentEditViewModel = viewModel(LocalContext.current as ComponentActivity)
    // Each entry to the screen (or a new document) starts from the given document.
    remember(document, type) { model.init(document, type) }
    // The top padding separates the form from whatever comes before it.
    Column(
        Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding))
    ) {
        // The heading comes from the document type passed in.
        SecondaryText(type.title)
        // FormRow puts series and number side by side, and each takes half the width through
        // weight(1f).
        FormRow {
            // The limit of 4 passed to the filter matches the four digits that validate requires.
            Field("Серия", model.series, model.isSeriesInvalid, enabled, Modifier.weight(1f)) {
                model.series = StringUtils.numericInputFilter(it, 4); model.isSeriesInvalid = false
            }
            // The limit of 6 matches the six digits that validate requires.
            Field("Номер", model.number, model.isNumberInvalid, enabled, Modifier.weight(1f)) {
                model.number = StringUtils.numericInputFilter(it, 6); model.isNumberInvalid = false
            }
        }
        // The mask shows eight digits as a dotted date, so typed 01022020 appears as 01.02.2020
        // while the model keeps the bare digits.
        Field("Дата выдачи", model.issueDate, model.isIssueDateInvalid, enabled, mask = MaskVisualTransformation("##.##.####")) {
            // The limit of 8 equals the number of # positions in the mask.
            model.issueDate = StringUtils.numericInputFilter(it, 8); model.isIssueDateInvalid = false
        }
        // Free text with no filter. Surrounding spaces are removed only when identityDocument is
        // built.
        Field("Кем выдан", model.issuedBy, model.isIssuedByInvalid, enabled, number = false) {
            model.issuedBy = it; model.isIssuedByInvalid = false
        }
    }
}
