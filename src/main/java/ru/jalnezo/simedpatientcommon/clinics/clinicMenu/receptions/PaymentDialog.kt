/*
 * Compose dialogs for paying for a visit. PaymentDialog confirms that payment continues on the
 * bank's page. SelectPaymentMethodDialog builds its choices from four flags and shows them as
 * radio rows. It reports the tapped method through onSelect and then closes.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

/** Tells that the payment opens in the bank's page; "Оплатить" runs onPay. */
@Composable
fun PaymentDialog(onDismiss: () -> Unit, onPay: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onPay) { Text("Оплатить") } },
    dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    title = { Text("Оплата онлайн") },
    text = { PrimaryText("Оплата откроется на странице банка. После оплаты вернитесь в приложение.") }
)

/**
 * The payment methods the flags allow: PayNow with online payment, PayLater unless the worker
 * takes prepaid visits only, PayByDMS with DMS policies in use and an active one.
 */
@Composable
fun SelectPaymentMethodDialog(
    onlinePaymentEnabled: Boolean,
    onlyPrepaid: Boolean,
    useDmsPolicies: Boolean,
    hasActiveDMSPolicy: Boolean,
    onDismiss: () -> Unit,
    selected: PaymentMethod,
    onSelect: (PaymentMethod) -> Unit
) {
    // listOfNotNull drops each method whose condition is false. Example: online payment on,
    // onlyPrepaid true, DMS policies in use but none active gives only PayNow. With online payment
    // off and onlyPrepaid true, the list is empty and the dialog shows only cancel.
    val methods = listOfNotNull(
        PaymentMethod.PayNow.takeIf { onlinePaymentEnabled },
        PaymentMethod.PayLater.takeIf { !onlyPrepaid },
        PaymentMethod.PayByDMS.takeIf { useDmsPolicies && hasActiveDMSPolicy }
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text("Способ оплаты") },
        text = {
            Column {
                // Tapping a row selects the method and then closes the dialog.
                methods.forEach { method ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            onSelect(method)
                            onDismiss()
                        }.padding(vertical = 5.dp),
                        Arrangement.spacedBy(10.dp),
                        Alignment.CenterVertically
                    ) {
                        // The radio button has no click handler of its own; the row handles the
                        // tap.
                        RadioButton(method == selected, null)
                        // A method without an icon shows only its title.
                        method.icon?.let {
                            Icon(painterResource(it), null, Modifier.size(24.dp), colorResource(R.color.colorPrimary))
                        }
                        PrimaryText(method.title)
                    }
                }
            }
        }
    )
}
