/*
 * Renders a form for adding a family profile. It shows either a role dropdown or a read-only
 * masked phone, then surname, name, patronymic, birthdate with a sex selector, a personal-data
 * consent checkbox with a clickable link, and a confirm button. All field values and error flags
 * live in remembered Compose state inside AddNewProfileForm, and one validateInput lambda is
 * shared by the link and the button. Tapping the link validates the fields, may pass a partial
 * UserDataModel to onPersonalDataSubmit, and opens PersonalAgreementDialog, whose accept and
 * reject callbacks set the checkbox. The button is enabled only while the checkbox is set; it
 * validates again and sends the full model to onSubmit once.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.PersonalAgreementDialog
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Adds a fixed horizontal gap, sized by default_control_padding, between a control and its
 * neighbour in a Row.
 */
@Composable
private fun HPadding() {
    Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))
}

/**
 * showRole picks the role dropdown or the phone field, and isUnderage selects the underage option
 * list and turns on the age check. document and agreementError are only forwarded to the dialog.
 */
@Composable
fun AddNewProfileForm(
    showRole: Boolean = true,
    isUnderage: Boolean = false,
    phone: String? = null,
    onSubmit: (data: UserDataModel) -> Unit = {},
    onPersonalDataSubmit: (data: UserDataModel) -> Unit = {},
    document: DocumentData? = null,
    agreementError: String? = null
) {
    // The cast throws ClassCastException unless the composable is hosted in a ComponentActivity;
    // the activity is used for runOnUiThread in the age warning.
    val context = LocalContext.current as ComponentActivity
    var expanded by remember { mutableStateOf(false) }
    // Starts at FamilyRole.Other and is sent as user.Role even when showRole is false and the
    // dropdown never appears.
    var role by remember { mutableStateOf(FamilyRole.Other) }
    val focusManager = LocalFocusManager.current
    // remember has no key, so the list is picked on first composition and a later change of
    // isUnderage does not swap it.
    val familyOptions = remember { if (isUnderage) FamilyRole.sortedUnderageOptions else FamilyRole.sortedOptions }
    var name by remember { mutableStateOf("") }
    var surname by remember { mutableStateOf("") }
    var patronymic by remember { mutableStateOf("") }
    var birthdate by remember { mutableStateOf("") }
    // Holds a string resource id, not text: the radio group items are these ids, and both submit
    // paths compare it with R.string.sex_male.
    var sex by remember { mutableIntStateOf(R.string.sex_male) }
    var ucConfirm by remember { mutableStateOf(false) }
    var isNameInvalid by remember { mutableStateOf(false) }
    var isSurnameInvalid by remember { mutableStateOf(false) }
    var showPersonalAgreement by remember { mutableStateOf(false) }
    var isPatronymicInvalid by remember { mutableStateOf(false) }
    var isBirthdateInvalid by remember { mutableStateOf(false) }
    // Set by every field edit and by the radio group, and cleared by validateInput; starting as
    // true makes the first link tap always send personal data.
    var dirty by remember { mutableStateOf(true) }
    // Once true, the confirm button stays disabled, and nothing in this form resets it.
    var submitted by remember { mutableStateOf(false) }
    // Read from settings once when the form enters composition; used only in the underage age
    // check.
    val maxAge = remember { SettingsManager.getIntOption(context, SettingType.MaxAgeForLegalPersonNeeded) }

    // Only the span "персональных данных" carries the "policy" annotation, so taps on the leading
    // words find no annotation and do nothing.
    val ucString = buildAnnotatedString {
        append("Соглашаюсь на обработку ")
        pushStringAnnotation(tag = "policy", annotation = "")
        withStyle(
            style = SpanStyle(
                color = colorResource(id = R.color.colorPrimary)
            )
        ) {
            append("персональных данных")
        }
        pop()

    }

    // Raises error flags for empty names and a bad birthdate but never clears the name flags
    // itself; editing a field clears them. It sets dirty to false even when validation fails and
    // returns true only when all four flags are false.
    val validateInput = {
        if (name.isEmpty())
            isNameInvalid = true
        if (surname.isEmpty())
            isSurnameInvalid = true
        if (patronymic.isEmpty())
            isPatronymicInvalid = true
        val date = DateUtils.validateDate(birthdate, strict = false)
        if(date == null) {
            // A null from non-strict validateDate means the entered digits do not form an accepted
            // date.
            isBirthdateInvalid = true
        } else if(showRole && isUnderage) {
            // A throwaway model is built only to reuse its age computation; with maxAge 18, an age
            // of 18 marks the date invalid while 17 passes.
            val tmpUser = UserDataModel()
            tmpUser.Birthdate = date
            isBirthdateInvalid = tmpUser.age >= maxAge
            if (isBirthdateInvalid)
                // The warning toast is posted through runOnUiThread on the host activity.
                context.runOnUiThread {
                    Toast.makeText(
                        context,
                        "Пользователь должен быть несовершеннолетним",
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
        dirty = false
        !(isNameInvalid || isSurnameInvalid || isPatronymicInvalid || isBirthdateInvalid)
    }

    // The dialog stays shown while the flag is true; dismissing it clears the flag, and its accept
    // and reject callbacks set the consent checkbox directly.
    if (showPersonalAgreement)
        PersonalAgreementDialog(
            document = document,
            agreementError = agreementError,
            onUcConfirmReject = { ucConfirm = false },
            onUcConfirmAccept = { ucConfirm = true },
            onAgreementDismiss = { showPersonalAgreement = false })

    Column(
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With showRole the role is chosen from a dropdown; otherwise the supplied phone is shown
        // read-only through the mask and cannot be edited.
        if (showRole)
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange =
                {
                    expanded = !expanded
                },
                modifier = Modifier
                    .padding(top = 7.dp)
                    .height(32.dp)
            ) {
                // Read-only anchor with a no-op onValueChange; menuAnchor ties the menu position
                // to this field, and a tap goes to onExpandedChange, which toggles expanded.
                TextEdit(
                    value = role.text,
                    onValueChange = { },
                    readOnly = true,
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            expanded = expanded
                        )
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = {
                        expanded = false
                    },
                    modifier = Modifier.cropDropdown()
                ) {
                    // Selecting an item closes the menu and sets role; a divider follows every
                    // item, the last one included.
                    familyOptions.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = item.text,
                                    fontWeight = FontWeight.Normal
                                )
                            },
                            onClick = {
                                expanded = false
                                role = item
                            },
                            modifier = Modifier
                                .background(Color.White)
                        )
                        HorizontalDivider(color = colorResource(R.color.colorLine))
                    }
                }
            }
        else
            TextEdit(
                value = phone ?: "",
                onValueChange = { },
                visualTransformation = MaskVisualTransformation("+7 (###) ###-##-##"),
                readOnly = true
            )
        // Input passes through letterInputFilter before it is stored; the error flag clears as
        // soon as the field is non-empty, and any edit marks the form dirty. The name and
        // patronymic fields below follow the same pattern.
        TextEdit(
            value = surname,
            onValueChange = {
                surname = StringUtils.letterInputFilter(it)
                if (surname.isNotEmpty())
                    isSurnameInvalid = false
                dirty = true
            },
            isError = isSurnameInvalid,
            placeholder = { Text("Фамилия") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
        )
        TextEdit(
            value = name,
            onValueChange = {
                name = StringUtils.letterInputFilter(it)
                if (name.isNotEmpty())
                    isNameInvalid = false
                dirty = true
            },
            isError = isNameInvalid,
            placeholder = { Text("Имя") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
        )
        TextEdit(
            value = patronymic,
            onValueChange = {
                patronymic = StringUtils.letterInputFilter(it)
                if (patronymic.isNotEmpty())
                    isPatronymicInvalid = false
                dirty = true
            },
            modifier = Modifier
                .onFocusChanged { focus ->
                    if (!focus.isFocused) {
                        // isMalePatronymic returns a nullable Boolean, checked against true and
                        // false explicitly so a null result leaves the chosen sex unchanged; this
                        // runs each time the field loses focus.
                        val isMale = StringUtils.isMalePatronymic(patronymic)
                        if (isMale == true)
                            sex = R.string.sex_male
                        else if (isMale == false)
                            sex = R.string.sex_female
                    }
                },
            isError = isPatronymicInvalid,
            placeholder = { Text("Отчество") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
        )
        // IntrinsicSize.Min height lets the radio group's fillMaxHeight match the birthdate
        // field's height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The stored value is the output of numericInputFilter with a limit of 8, matching the
            // eight # slots in the display mask. Because this is the only weighted child, it takes
            // all width left after the radio group.
            TextEdit(
                value = birthdate,
                onValueChange = {
                    birthdate = StringUtils.numericInputFilter(it, 8)
                    if (birthdate.isNotEmpty()) isBirthdateInvalid = false
                    dirty = true
                },
                modifier = Modifier.weight(0.9f),
                visualTransformation = MaskVisualTransformation("##.##.####"),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                isError = isBirthdateInvalid,
                placeholder = { Text("Дата рождения") }
            )
            HPadding()
            // Clears focus after a selection so no text field keeps editing focus.
            RadioButtonGroup(
                itemsResources = listOf(R.string.sex_male, R.string.sex_female),
                modifier = Modifier.fillMaxHeight(),
                selected = sex,
                onSelected = {
                    sex = it
                    focusManager.clearFocus()
                    dirty = true
                },
                contentPadding = PaddingValues(8.dp, 4.dp)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = dimensionResource(R.dimen.default_control_padding)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Turning off minimum interactive size enforcement removes the extra touch-target
            // padding around the checkbox, so it sits close to the text.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentEnforcement provides false,
            ) {
                // Manual toggling also clears focus; the dialog callbacks write the same ucConfirm
                // state without touching focus.
                Checkbox(
                    checked = ucConfirm,
                    onCheckedChange = {
                        ucConfirm = it
                        focusManager.clearFocus()
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = colorResource(R.color.colorPrimary)
                    )
                )
            }
            HPadding()
            ClickableText(
                text = ucString,
                style = TextStyle(
                    fontSize = 15.sp
                ),
                onClick = {
                    ucString
                        .getStringAnnotations("policy", it, it)
                        .firstOrNull()?.let {
                            // The snapshot is taken before validateInput, because that call sets
                            // dirty to false.
                            val tmpDirty = dirty
                            if (!validateInput())
                                return@ClickableText
                            // Nothing changed since the last validation: only reopen the agreement
                            if (!tmpDirty)
                                showPersonalAgreement = true
                            else {
                                // This model carries only names, gender and birthdate. The date is
                                // formatted as yyyy-MM-dd with non-strict parsing, gender is "муж"
                                // or "жен", and role and phone are not set.
                                val user = UserDataModel()
                                // replaceFirstChar title-cases only the first character, so "иван"
                                // becomes "Иван" and the rest stays as typed.
                                user.Name = name.replaceFirstChar { it.titlecase() }
                                user.Surname = surname.replaceFirstChar { it.titlecase() }
                                user.Patronymic = patronymic.replaceFirstChar { it.titlecase() }
                                user.Gender = if (sex == R.string.sex_male) "муж" else "жен"
                                user.Birthdate = DateUtils.validateDate(birthdate, "yyyy-MM-dd", false)
                                // The callback runs first, and the dialog is then opened in the
                                // same tap.
                                onPersonalDataSubmit(user)
                                showPersonalAgreement = true
                            }
                        }
                }
            )
        }
        // Enabled only while consent is checked and before a successful submit. Here the birthdate
        // goes through validateDate with its default strictness, gender is "M" or "W", the role is
        // always included and the phone only when one was given. Since validateInput clears dirty,
        // a later link tap without edits only reopens the dialog.
        PrimaryButton(
            text = stringResource(R.string.confirm),
            modifier = Modifier.fillMaxWidth(0.6f),
            enabled = ucConfirm && !submitted,
            onClick = {
                if (!validateInput())
                    return@PrimaryButton
                submitted = true
                val user = UserDataModel()
                user.Name = name.replaceFirstChar { it.titlecase() }
                user.Surname = surname.replaceFirstChar { it.titlecase() }
                user.Patronymic = patronymic.replaceFirstChar { it.titlecase() }
                user.Birthdate = DateUtils.validateDate(birthdate, "yyyy-MM-dd")
                user.Gender = if (sex == R.string.sex_male) "M" else "W"
                user.Role = role.type
                if (phone != null)
                    user.Phone = phone
                onSubmit(user)
            }
        )
    }
}
