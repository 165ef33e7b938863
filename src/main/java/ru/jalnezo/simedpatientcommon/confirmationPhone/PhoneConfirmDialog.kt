/*
 * Shows a dialog for confirming an action with a code sent to the account's phone. A code is
 * requested as soon as the dialog opens. The typed code is passed through a 6-digit numeric filter
 * and checked by PhoneConfirmationModel. The model's flows supply the countdown, the error and the
 * success flag. The resend button works only when the countdown reaches 0. Once success turns
 * true, the model is reset and then onSuccess is called.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/** What the confirmed code does: delete the account's profile or sign a patient's contract. */
enum class PhoneConfirmDialogMode { DeleteUser, SignContract }

/**
 * Asks for the code sent to the account's phone (requested on opening) and checks it in the given
 * mode; patientId is the patient whose contract SignContract signs.
 */
@Composable
fun PhoneConfirmDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    mode: PhoneConfirmDialogMode,
    patientId: Int? = null,
) {
    // The cast requires the dialog to be composed with a ComponentActivity as its context.
    val activity = LocalContext.current as ComponentActivity
    // Scoped to the activity, so the countdown stays visible on the page after the dialog closes.
    val model: PhoneConfirmationModel = viewModel(activity)
    val blockedSecs by model.requestBlockedSecs.collectAsState()
    val success by model.isSuccess().collectAsState()
    val error by model.codeError.collectAsState()
    // Read once per dialog. A missing number gives an empty string, so the text shows only the +7
    // prefix.
    val phone = remember { UserDataManager.getInstance(activity).getPhone().orEmpty() }
    // Kept only by the dialog, so a typed code is lost when it closes.
    var code by remember { mutableStateOf("") }

    // Requests a code on entry only. Later requests come from the resend button.
    LaunchedEffect(Unit) { model.requestCode(mode, patientId) }
    // Keyed on success, so it runs again whenever the flag changes. onSuccess fires only for a
    // true value, after model.reset().
    LaunchedEffect(success) {
        if (success) {
            model.reset()
            onSuccess()
        }
    }

    // Used for the title and for all three buttons.
    val primary = colorResource(R.color.colorPrimary)
    // Not the platform's default width: with it, a dialog holding a text field never settles its
    // layout under Robolectric.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        containerColor = Color.White,
        title = { Text("Подтверждение", color = primary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // The wording depends on whether the code arrives by SMS or through an incoming
                // call. Either way the stored number follows a fixed +7 prefix.
                PrimaryText(
                    if (model.isSMSMode()) "Введите код из СМС, отправленного на номер +7$phone"
                    else "Введите код, сообщённый во входящем вызове на номер +7$phone"
                )
                // Every edit is passed through numericInputFilter with a limit of 6 before it is
                // stored.
                TextEdit(
                    code, { code = StringUtils.numericInputFilter(it, 6) }, Modifier.fillMaxWidth(),
                    isError = error != null, placeholder = { Text("Код") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // The same error also marks the field with isError.
                error?.let { PrimaryTextError(it) }
                // Shown only while the countdown is positive.
                if (blockedSecs > 0)
                    SecondaryText("Запрос следующего кода возможен через $blockedSecs сек.")
                // Enabled only when the countdown reads exactly 0. Pressing it requests a code in
                // the same mode, for the same patient.
                TextButton(
                    onClick = { model.requestCode(mode, patientId) },
                    enabled = blockedSecs == 0,
                    colors = ButtonDefaults.textButtonColors(contentColor = primary),
                ) { Text("Запросить код повторно") }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { model.checkCode(code) },
                enabled = code.isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = primary),
            ) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = primary)) {
                // Cancelling calls onDismiss without resetting the model.
                Text(stringResource(R.string.cancel))
            }
        },
    )
}
