/*
 * Builds a scrollable form that edits an identity document and a SNILS number, then passes both to
 * the caller on save. The document fields come from IdentityDocumentEdit, while validation and the
 * resulting document come from an IdentityDocumentEditViewModel scoped to the hosting activity.
 * The SNILS text, its error flag and the validateIIAN checksum check are handled here, and
 * onSubmit runs only when both parts pass.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEdit
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEditViewModel
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Count of SNILS digits without mask separators; it caps the input filter and is checked again in
 * validateIIAN.
 */
private const val IIAN_LENGTH = 11

// SNILS checksum: the first nine digits are weighted 9..1, the sum is taken modulo 101,
// and its last two decimal digits must match the two control digits.
private fun validateIIAN(iian: String): Boolean {
    // Any length other than 11, or any non-digit, fails before indexing, so digits[9] and
    // digits[10] below are always in range.
    if (iian.length != IIAN_LENGTH) return false
    if (iian.any { !it.isDigit() }) return false
    val digits = iian.map { it.digitToInt() }
    var sum = 0
    for (index in digits.indices) {
        if (index < 9) {
            // Index 0 takes digits[8] with weight 1, and index 8 takes digits[0] with weight 9.
            // For 11223344595 the nine products sum to 95.
            sum += digits[8 - index] * (index + 1)
        }
    }
    // m lies in 0..100. A value of 95 gives control digits 9 and 5, matching the tail of
    // 11223344595, and m = 100 yields 00 because both its tens and ones digits are zero.
    val m = sum % 101
    val controlNumber = digits[10]
    val expectedControlNumber = m % 10

    if (expectedControlNumber != controlNumber) return false

    val secondControlNumber = digits[9]
    val expectedSecondControlNumber = (m / 10) % 10
    return expectedSecondControlNumber == secondControlNumber
}

@Composable
fun FormRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
fun IdentityDocumentForm(
    type: IdentityDocumentType = IdentityDocumentType.PassportRF,
    document: IdentityDocument? = null,
    initialIian: String? = null,
    enabled: Boolean = true,
    onSubmit: (IdentityDocument, iian: String) -> Unit,
) {
    // The cast requires the composition's context to be a ComponentActivity. With the activity as
    // store owner, every viewModel call for this type in that activity returns this same instance.
    val viewModel: IdentityDocumentEditViewModel = viewModel(LocalContext.current as ComponentActivity)

    // remember has no key, so initialIian is read only on first composition; later changes from
    // the caller do not reset the field.
    var iian by remember { mutableStateOf(initialIian ?: "") }
    val iianInputFilter by remember { mutableStateOf(StringUtils.createNumericInputFilter(IIAN_LENGTH)) }
    var isIianInvalid by remember { mutableStateOf(false) }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextH3(stringResource(R.string.user_identity_doc))
        IdentityDocumentEdit(document, type, enabled)

        HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))

        TextH3("СНИЛС")
        // The state keeps the unmasked filtered text, and the mask only changes its display. Each
        // edit clears the error flag, so the error state lasts until the next change.
        TextEdit(
            value = iian,
            onValueChange = {
                iian = iianInputFilter(it)
                isIianInvalid = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            enabled = enabled,
            isError = isIianInvalid,
            trailingIcon = if (enabled) {
                { Icon(Icons.Default.Edit, contentDescription = null) }
            } else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            visualTransformation = MaskVisualTransformation("###-###-### ##"),
        )

        Spacer(modifier = Modifier.weight(1f))

        PrimaryButton(
            text = "Сохранить",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = enabled
        ) {
            keyboardController?.hide()
            focusManager.clearFocus()
            // The view model validates even when SNILS is wrong, so document and SNILS errors can
            // show together.
            val isFormValid = viewModel.validate()
            // An empty SNILS counts as acceptable. A non-empty one that fails the checksum sets
            // the flag, which the check below reads in the same click.
            if (iian.isNotEmpty() && !validateIIAN(iian)) {
                isIianInvalid = true
            }

            if (isFormValid && !isIianInvalid) {
                // onSubmit receives the view model's current document and the unmasked SNILS
                // digits, which may be empty.
                onSubmit(viewModel.identityDocument, iian)
            }
        }
    }
}
