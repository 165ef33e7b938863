package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.network.Api

/**
 * Signing the service contract: the contract text must be read to its end, then "Подписать" asks
 * for the phone code (PhoneConfirmDialog, SignContract); the accepted code signs it, and onClick
 * closes the dialog.
 */
@Composable
fun UserContractDialog(onClick: () -> Unit) {
    val owner = LocalContext.current as ComponentActivity
    val userdata: UserDataViewModel = viewModel(owner)
    val signDocs: SignDocsViewModel = viewModel(owner)
    val phoneModel: PhoneConfirmationModel = viewModel(owner)
    val activeUserMode by signDocs.activeUserMode.collectAsState()
    val user by (if (activeUserMode) userdata.activeUser else userdata.currentUser).collectAsState()
    val patientId = user?.PatientId
    var document by remember(patientId) { mutableStateOf<DocumentData?>(null) }
    var error by remember(patientId) { mutableStateOf<String?>(null) }
    var enterCode by remember { mutableStateOf(false) }
    // The accepted code has signed the contract (PhoneConfirmationModel tells ContractRepository).
    val done = {
        enterCode = false
        onClick()
    }

    LaunchedEffect(patientId) {
        patientId ?: return@LaunchedEffect
        try {
            document = withContext(Dispatchers.IO) {
                Api.get<DocumentData>(owner, Api.path("contract/document", "patientId" to patientId))
            }
        } catch (e: IOException) {
            error = e.message ?: "Ошибка сети"
        }
    }

    // Read here rather than in the dialog's own composition, which may start after the answer.
    val loaded = document
    val failed = error

    Dialog(onClick, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = colorResource(R.color.colorWhite)) {
            UserConsentDialog(
                loaded, failed,
                onAccept = done,
                onCancel = onClick,
                hintTitleForPosAction = true,
                prePosAction = true,
                prePosActionPerform = { enterCode = true },
                model = phoneModel
            )
        }
    }

    // Its accepted code sets phoneModel's success, which UserConsentDialog also turns into onAccept.
    if (enterCode && patientId != null)
        PhoneConfirmDialog({ enterCode = false }, done, mode = PhoneConfirmDialogMode.SignContract, patientId = patientId)
}
