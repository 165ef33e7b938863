/*
 * Renders a scrollable profile screen for one user. It shows read-only personal data, the identity
 * document with its send status, optional DMS insurance info and an optional contract section.
 * ProfileInfo is the public entry point and builds its personal-data block from BasicUserInfo,
 * which lays out StaticTextField rows in a ControlsColumn. Apart from the role-menu flag and the
 * scroll position, everything shown comes from parameters. User actions only go out through
 * callbacks, so the caller has to pass updated statuses back in before the screen changes. When
 * the shown user is not mainUser, the header swaps the plain title for a family-role picker and a
 * delete button.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.profile.dms.DMSInfo
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.ToolButton
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

/**
 * Stacks its content left-aligned, with default_control_padding between children, so each label
 * sits directly above its field.
 */
@Composable
private fun ControlsColumn(
    content: @Composable ColumnScope.() -> Unit = {},
) =
    Column(verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)), horizontalAlignment = Alignment.Start) {
        content()
    }

/**
 * Displays a value without letting it be edited. The change callback does nothing, readOnly is
 * set, and canFocus is cleared so the field never takes focus or raises the keyboard. A null value
 * shows as an empty field.
 */
@Composable
private fun StaticTextField(value: String?, modifier: Modifier = Modifier, enabled: Boolean = true, isError: Boolean = false) =
    TextEdit(value.orEmpty(), {}, modifier.focusProperties { canFocus = false }, enabled, readOnly = true, isError = isError)

@Composable
private fun BasicUserInfo(user: UserDataModel) = ControlsColumn {
    Text(stringResource(R.string.surname))
    StaticTextField(user.Surname)
    Text(stringResource(R.string.name))
    StaticTextField(user.Name)
    Text(stringResource(R.string.patronimyc))
    StaticTextField(user.Patronymic)
    Text(stringResource(R.string.sex))
    // Gender must be non-empty, because first() throws on an empty string. Its first character is
    // lowercased, and both a Latin "m" and a Cyrillic "м" select male. Any other character, for
    // example "f" or "ж", selects female.
    RadioButtonGroup(
        listOf(R.string.sex_male, R.string.sex_female),
        selected = when (user.Gender.first().lowercase()) {
            "m" -> R.string.sex_male
            "м" -> R.string.sex_male
            else -> R.string.sex_female
        })
    Text(stringResource(R.string.birthdate))
    StaticTextField(user.birthdateText())
}

@Composable
fun ProfileInfo(
    user: UserDataModel,
    mainUser: UserDataModel,
    document: IdentityDocument? = null,
    identityDocStatus: ActionStatus? = null,
    documentTitle: String? = null,
    showDms: Boolean,
    showContract: Boolean = false,
    signable: Boolean = false,
    contractStatus: ActionStatus? = null,
    contractFileStatus: ReceptionDocumentStatus? = null,
    contractError: String? = null,
    onInsurancePolicy: (InsurancePolicy) -> Unit = {},
    onEditIdentityDoc: () -> Unit = {},
    onSignContract: () -> Unit = {},
    onUpdateContract: () -> Unit,
    onOpenContract: () -> Unit = {},
    onDeleteProfile: () -> Unit = {},
    onRoleChange: (FamilyRole) -> Unit = {},
    adultAge: Int = 0,
) {
    // This flag is shared by the dropdown box, its menu items and the edit ToolButton. Any of them
    // can open or close the role menu.
    var expanded by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // This is recomputed only when user or adultAge changes. With the default adultAge of 0, only a
    // negative age counts as underage.
    val isUnderageUser = remember(user, adultAge) { user.age < adultAge }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    ) {
        Header {
            // Users are matched by PatientId. On the main user's own profile only the title is
            // shown, so roles cannot be changed and the profile cannot be deleted.
            if (user.PatientId == mainUser.PatientId) {
                TextH1(text = stringResource(R.string.profile))
            } else {
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded },
                    modifier = Modifier.weight(.9f),
                ) {
                    // If FamilyRole.fromInt finds no match for user.Role, the header shows
                    // FamilyRole.Other. The menuAnchor modifier makes this text the point the
                    // dropdown opens from.
                    TextH1(
                        text = FamilyRole.fromInt(user.Role)?.text
                            ?: FamilyRole.Other.text, modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.cropDropdown()
                    ) {
                        // Users younger than adultAge are offered only the underage list of roles.
                        val items = if (isUnderageUser) FamilyRole.sortedUnderageOptions else FamilyRole.sortedOptions
                        items.forEach {
                            DropdownMenuItem(
                                text = { Text(it.text) },
                                onClick = {
                                    expanded = false
                                    onRoleChange(it)
                                },
                                modifier = Modifier.background(Color.White)
                            )
                            HorizontalDivider(color = colorResource(R.color.colorLine))
                        }
                    }
                }
                // This button always opens the menu; it never toggles it. Tapping the title, by
                // contrast, toggles through onExpandedChange.
                ToolButton(
                    onClick = { expanded = true },
                    imageVector = Icons.Default.Create,
                    modifier = Modifier.size(24.dp)
                )
                ToolButton(
                    onClick = onDeleteProfile,
                    painter = painterResource(R.drawable.ic_baseline_delete_24),
                )
            }
        }
        BasicUserInfo(user)
        Divider(Modifier.padding(0.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Turning off minimum touch-target enforcement stops the edit icon from being padded
            // up to the minimum size, which keeps this header row compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                TextH3(stringResource(R.string.user_identity_doc), modifier = Modifier.weight(.9f))
                IconButton(onClick = onEditIdentityDoc) {
                    Icon(
                        imageVector = Icons.Default.Create,
                        contentDescription = "редактировать",
                        tint = colorResource(R.color.colorPrimary),
                    )
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // If no document exists, a localized placeholder is shown instead. The field is drawn
            // disabled, and turns red for both Error and InternalError.
            StaticTextField(
                value = (document?.asString()
                    ?: stringResource(R.string.user_identity_doc_missing)),
                modifier = Modifier.weight(.9f),
                enabled = false,
                isError = identityDocStatus == ActionStatus.Error || identityDocStatus == ActionStatus.InternalError,
            )
            // Sent shows a spinner and the two error statuses show an icon. Any other status, or
            // null, adds nothing beside the field.
            when (identityDocStatus) {
                ActionStatus.Sent -> LoadingIndicator()
                ActionStatus.Error, ActionStatus.InternalError -> Image(
                    painterResource(R.drawable.ic_baseline_error_outline_24),
                    null,
                    modifier = Modifier.width(16.dp)
                )

                else -> {}
            }
        }
        if (showDms) {
            Divider(Modifier.padding(0.dp))
            DMSInfo(onInsurancePolicy)
        }
        // In this section, signable decides between two branches. The first only fetches or opens
        // an existing contract file. The second lets the user request a signature.
        if (showContract) {
            Divider(Modifier.padding(0.dp))
            TextH3(text = stringResource(R.string.user_contract))
            if (signable) {
                // While the contract is Sent, a loading row is shown. Otherwise the signed message
                // appears, plus a warning when the file download has failed.
                if (contractStatus == ActionStatus.Sent)
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.sign_contract_loading))
                        LoadingIndicator()
                    }
                else {
                    Text(stringResource(R.string.sign_contract_signed))
                    if (contractFileStatus == ReceptionDocumentStatus.Error)
                        Text(
                            "Не удалось загрузить файл договора. Попробуйте запросить его заново.",
                            color = colorResource(R.color.colorWarning),
                            fontSize = 12.sp
                        )
                }
                Spacer(Modifier.weight(1f))
                // The label reads "show" only when the file status is Success and "load" in every
                // other case. The button is disabled while the contract is Sent or the file is
                // Loading.
                PrimaryButton(
                    text = stringResource(
                        if (contractFileStatus == ReceptionDocumentStatus.Success) R.string.sign_contract_show
                        else R.string.sign_contract_load
                    ),
                    enabled = (contractStatus != ActionStatus.Sent && contractFileStatus != ReceptionDocumentStatus.Loading),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = remember(contractFileStatus, onUpdateContract, onOpenContract) { {
                        // A file status that is non-null and not Error opens the file; in practice
                        // that means Success, since Loading disables the button. A null or Error
                        // status requests the file again. For example, a null status calls
                        // onUpdateContract.
                        if (contractFileStatus != ReceptionDocumentStatus.Error && contractFileStatus != null)
                            onOpenContract()
                        else
                            onUpdateContract()
                    } },
                )
            } else {
                // The branch is chosen by the contract status. Null and Invalid both mean there is
                // no usable contract yet. Sent waits for the outcome, the error statuses explain
                // the failure, and any other status adds no text.
                when (contractStatus) {
                    null, ActionStatus.Invalid ->
                        if (user.age < adultAge && mainUser.age < adultAge) {
                            PrimaryTextError(stringResource(R.string.sign_contract_need_legal_person))
                        } else {
                            PrimaryTextError(stringResource(R.string.user_contract_missing))
                        }

                    ActionStatus.Sent -> Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            stringResource(R.string.sign_contract_waiting),
                            modifier = Modifier.weight(.9f)
                        )
                        LoadingIndicator()
                    }

                    ActionStatus.Error, ActionStatus.InternalError -> {
                        PrimaryTextError(stringResource(R.string.sign_contract_error))
                        // The generic error always comes first. A detailed message follows only
                        // when the caller supplied one.
                        if (contractError != null)
                            PrimaryTextError(contractError)
                    }

                    else -> {}
                }
                Spacer(Modifier.weight(1f))
                // Signing is blocked while a request is Sent, and it needs at least one adult
                // among user and mainUser. With adultAge 18, a user aged 10 and a mainUser aged 35
                // enable the button, while ages 10 and 16 disable it. This matches the
                // legal-person message above.
                PrimaryButton(
                    text = stringResource(R.string.sign_contract_do_sign),
                    enabled = (contractStatus != ActionStatus.Sent && (user.age >= adultAge || mainUser.age >= adultAge)),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = onSignContract
                )
            }
        }
    }
}
