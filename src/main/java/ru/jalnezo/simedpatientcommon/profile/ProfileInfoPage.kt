/*
 * Shows the profile screen for the current user and wires its buttons to navigation,
 * identity-document editing and the contract flows. All three view models are requested with the
 * hosting activity as owner, so other screens of that activity get the same instances and state.
 * Their state flows are collected into Compose state, and any change recomposes the page. The
 * contract viewer depends on a local flag, and the signing dialog depends on a flag held in
 * SignDocsViewModel. Nothing is drawn until currentUser is non-null.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserContractDialog
import ru.jalnezo.simedpatientcommon.ui.Page

@Composable
fun ProfileInfoPage(
    onShowDocument: (ReceptionDocumentEntity) -> Unit,
    onShowDeleteProfileDialog: () -> Unit,
    navigateBack: () -> Unit,
    navigateToEditIdentityDoc: (Int?) -> Unit,
    navigateToEditDMS: (InsurancePolicy?) -> Unit,
) {
    // The page must be composed inside a ComponentActivity, or this cast throws; the activity is
    // then the owner of every view model below.
    val owner = LocalContext.current as ComponentActivity
    val userdata: UserDataViewModel = viewModel(owner)
    val identityDoc: IdentityDocumentViewModel = viewModel(owner)
    val signContracts: SignDocsViewModel = viewModel(owner)

    val currentUser by userdata.currentUser.collectAsState()
    val mainUser by userdata.mainUser.collectAsState()
    val isCurrentUserContractSigned by userdata.isCurrentUserContractSigned.collectAsState()
    val currentUserIdentityDoc by userdata.currentUserIdentityDoc.collectAsState()
    val currentUserIdentityDocStatus by userdata.currentUserIdentityDocStatus.collectAsState()
    val currentUserIdentityDocError by userdata.currentUserIdentityDocError.collectAsState()
    val contractStatus by userdata.currentUserContractStatus.collectAsState()
    val contractFileStatus by userdata.currentUserContractFileStatus.collectAsState()
    val contracts by userdata.currentUserContracts.collectAsState()
    val controller = LocalSoftwareKeyboardController.current

    //region Contracts dialogs
    val showUserContract: MutableState<Boolean> = remember { mutableStateOf(false) }
    val showSignDocsDialog by signContracts.showSignDocsDialog.collectAsState()

    // When the flag is set and there is exactly one contract, it opens at once and the flag
    // resets. A null or empty list, or one with several entries, goes to the selection dialog
    // instead. In that dialog only dismissal clears the flag.
    if (showUserContract.value) {
        //check contracts
        if (contracts?.size == 1) {
            val document = contracts!![0]
            onShowDocument(document)
            showUserContract.value = false
        } else {
            SelectDocumentDialog(contracts,
                onDismiss = { showUserContract.value = false },
                onSelect = onShowDocument
            )
        }

    }

    val context = LocalContext.current
    // The option is read once and remembered, so a later change to the setting only shows up when
    // this page enters composition again.
    val useDMS = remember { SettingsManager.getBooleanOption(context, SettingType.UseDMSPolicies) }

    LaunchedEffect(Unit) {
        //сбросить подписание
        signContracts.setActiveUserMode(false)
    }

    // Hides the keyboard shortly after the sign docs dialog is closed.
    LaunchedEffect(showSignDocsDialog){
        // The dialog starts closed, so this also runs on the first composition.
        if( showSignDocsDialog ){
            return@LaunchedEffect
        }

        // Each change of showSignDocsDialog cancels this effect and starts it again. If the dialog
        // reopens within the 100 ms, the pending hide never runs.
        delay(100)
        controller?.hide()
    }

    // The dialog's click clears the flag in SignDocsViewModel, which restarts the keyboard effect
    // above.
    if( showSignDocsDialog ) {
        UserContractDialog(
            onClick = {
                signContracts.setShowSignDocsDialog( false )
            }
        )
    }
    //endregion

    val user = currentUser
    // Inside this branch mainUser is force-unwrapped, so mainUser must already be loaded whenever
    // currentUser is.
    if( user != null ){
        Page{


            // A null signing state counts as not signable. The remembered onOpenContract lambda
            // keeps the same identity across recompositions.
            ProfileInfo(
                user = user,
                mainUser = mainUser!!,
                onInsurancePolicy = navigateToEditDMS,
                adultAge = userdata.getLegalAge(),
                document = currentUserIdentityDoc,
                identityDocStatus = currentUserIdentityDocStatus,
                showDms = useDMS,
                showContract = userdata.isContractSigningEnabled,
                signable = isCurrentUserContractSigned ?: false,
                contractStatus = contractStatus,
                contractFileStatus = contractFileStatus,
                onEditIdentityDoc = {
                    identityDoc.setIdentityDocumentResultListener {
                        // The listener is registered before navigating, so the edit screen can
                        // report back to it. Only a Success result pops this page; any other
                        // status leaves it open.
                        if (it == ActionStatus.Success) {
                            navigateBack()
                        }
                    }
                    navigateToEditIdentityDoc(currentUser!!.PatientId)
                },
                onSignContract = { signContracts.onSignRequest() },
                onUpdateContract = userdata::updateContractForCurrentUser,
                onOpenContract = remember { { showUserContract.value = true } },
                onDeleteProfile = onShowDeleteProfileDialog,
                onRoleChange = { userdata.setCurrentUserRole(it) }

            )

        }
    }
}
