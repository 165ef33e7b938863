/*
 * Loads the current user's DMS policies through the activity-scoped DMSViewModel and lists them. A
 * LaunchedEffect keyed on the patient id fetches the list into state that is remembered under the
 * same key. A new patient therefore resets the screen to loading and starts a new fetch. The view
 * shows one of four states: error, loading, an empty message, or tappable rows that pass the
 * chosen policy to onInsurancePolicy.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.IOException
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/** The current user's DMS policies; tapping one hands it to onInsurancePolicy. */
@Composable
fun DMSInfo(onInsurancePolicy: (InsurancePolicy) -> Unit) {
    // The cast throws if the composable is hosted outside a ComponentActivity. Both view models
    // are scoped to that activity.
    val owner = LocalContext.current as ComponentActivity
    val userdata: UserDataViewModel = viewModel(owner)
    val dms: DMSViewModel = viewModel(owner)
    val user by userdata.currentUser.collectAsState()
    // Keyed on the patient id, so switching users drops the previous list back to null, which
    // shows the loading state.
    var policies by remember(user?.PatientId) { mutableStateOf<List<InsurancePolicy>?>(null) }
    // Same key as policies, so an old error does not stay on screen for the next patient.
    var error by remember(user?.PatientId) { mutableStateOf<String?>(null) }

    // LaunchedEffect cancels the running load and starts a new one when the id changes. A null id
    // returns at once, so the loading indicator stays up until a user is present.
    LaunchedEffect(user?.PatientId) {
        val id = user?.PatientId ?: return@LaunchedEffect
        try {
            // Only IOException is caught below. Other exception types are not handled here.
            policies = dms.getPolicies(id)
        } catch (e: IOException) {
            // A failure with no message falls back to a generic network-error text.
            error = e.message ?: "Ошибка сети"
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        TextH3("Полисы ДМС")
        when {
            // The error is checked first and is shown with a fixed prefix.
            error != null -> PrimaryTextError("Не удалось загрузить полисы: $error")
            // Null means the fetch has not finished or no patient id exists yet.
            policies == null -> LoadingIndicator()
            // policies is a delegated var, so Kotlin cannot smart-cast it. The !! relies on the
            // null branch above.
            policies!!.isEmpty() -> SecondaryText("Полисов ДМС нет")
            else -> policies!!.forEach { policy ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onInsurancePolicy(policy) }
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) lets the text column take the spare width, which pushes the
                    // status label to the row's end.
                    Column(Modifier.weight(1f)) {
                        PrimaryText("№ ${policy.number}")
                        SecondaryText(policy.company)
                        SecondaryText("до ${DateUtils.reformatDate(policy.dateEnd)}")
                    }
                    // The status comes only from policy.active. It is shown as a success-coloured
                    // label or as an error-styled one.
                    if (policy.active) PrimaryText("Действует", color = colorResource(R.color.colorSuccess))
                    else PrimaryTextError("Истёк")
                }
            }
        }
    }
}
