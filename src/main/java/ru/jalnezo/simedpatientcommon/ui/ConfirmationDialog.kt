/*
 * Shows a Material 3 confirmation dialog with confirm and decline buttons. The first overload
 * builds both buttons and an optional title around content the caller supplies. The second
 * overload wraps a plain message string into that content and delegates to the first.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R

@Composable
fun ConfirmationDialog(
    title: String? = null,
    align : TextAlign? = null,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
){
    // titleContent stays null when title is null, so AlertDialog gets no title slot rather than an
    // empty one.
    val titleContent = title?.let {
        @Composable {
            TextH3(title, textAlign = align)
        }
    }
    val confirmButton = @Composable {
        TextButton(
            onClick = { onAccept() },
            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = R.color.colorPrimary))
        ) {
            Text("Да")
        }
    }
    val dismissButton = @Composable {
        // The decline button calls onDecline when it is given and otherwise falls back to
        // onDismiss, so a caller that treats declining like dismissal needs to pass only
        // onDismiss.
        TextButton(
            onClick = { if(onDecline!=null) onDecline() else onDismiss() },
            colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = R.color.colorPrimary))
        ) {
            Text("Нет")
        }
    }
    // Back presses and outside taps go to onDismiss. Neither button hides the dialog on its own,
    // so the caller stops composing it from within its callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton =  confirmButton ,
        dismissButton = dismissButton,
        title = titleContent,
        text = content,
        containerColor = colorResource(id = R.color.colorWhite)

    )
}

@Composable
fun ConfirmationDialog(
    title: String? = null,
    message: String,
    align : TextAlign? = null,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
    onDismiss: () -> Unit,
){
    // align reaches only the message text; the title uses the first overload's default null
    // alignment.
    ConfirmationDialog(
        title = title,
        onAccept = onAccept,
        onDecline = onDecline,
        onDismiss = onDismiss,
        content = {
            PrimaryText(text=message, textAlign = align)
        }
    )
}
