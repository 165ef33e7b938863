/*
 * Shows a bottom sheet that lists the users from the activity-scoped UserDataViewModel so that one
 * can be picked as either the main user or the active user, depending on mainUserMode. A tap
 * stores the chosen PatientId and sets a three-state result. A LaunchedEffect keyed on that result
 * waits briefly and hides the sheet. On true it writes the choice to the view model and starts
 * nextFragment, and in both cases it then calls onDismiss. When the RegisteringAdditionClients
 * setting equals the blocked mode, no sheet is drawn: nextFragment is started with the main user's
 * id and the dialog dismisses straight away.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * Custom dialog for select user (Active user, or Main user)
 */
@Composable
fun SelectUserDialog(
    mainUserMode: Boolean = false,
    preselectCurrent: Boolean = false,
    navigateToAddProfile: () -> Unit,
    onDismiss: () -> Unit,
    onShowClinicConfirmationDialog: (patientId: Int) -> Unit,
    nextFragment: NextFragment? = null,
) {
    // The cast requires the composition's context to be a ComponentActivity. Scoping the view
    // model to that activity makes users, mainUser and activeUser come from the same view model
    // instance that the rest of the activity uses.
    val activity = LocalContext.current as ComponentActivity
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val users by userModel.users.collectAsState()
    val mainUser by userModel.mainUser.collectAsState()
    val activeUser by userModel.activeUser.collectAsState()
    // null means nothing has been chosen yet. true means the selection should be saved. false
    // means the sheet closes without saving after the clinic confirmation callback has run.
    var result by remember {
        mutableStateOf<Boolean?>(null)
    }

    // This is read once per time the dialog enters composition, so a change to the setting while
    // the sheet is open is not picked up.
    val isRegistrationAllowed = remember {
        SettingsManager.getIntOption(activity, SettingType.RegisteringAdditionClients) != AddUserMode.Blocked.type
    }
    // With preselectCurrent, the relevant main or active user must be non-null or the !! throws.
    // If that user's PatientId is not in users, the selection starts as null.
    var selectedId: Int? by remember {
        if (preselectCurrent) {
            mutableStateOf(users.firstOrNull {
                it.PatientId == if (mainUserMode) mainUser!!.PatientId else activeUser!!.PatientId
            }?.PatientId)
        } else {
            mutableStateOf(null)
        }
    }
    if (!isRegistrationAllowed) {
        // A missing main user is passed on as id 0.
        nextFragment?.startNextFragment(mainUser?.PatientId ?: 0)
        onDismiss()
        return
    }
    // Handle select and deselect effect
    LaunchedEffect(result) {
        // The effect runs on the first composition with result still null, and that run is skipped
        // here.
        if (result == null) return@LaunchedEffect
        // The 250 ms pause gives the check mark's fade-in time to show before the sheet slides
        // away.
        delay(250)
        sheetState.hide()
        if (result == true) {
            if (mainUserMode) {
                // selectedId is always set in the click handler before result, so here it holds
                // the tapped user's id.
                userModel.setMainUser(selectedId)
            } else {
                userModel.setActiveUser(selectedId)
            }
            nextFragment?.startNextFragment(selectedId ?: 0)
        }
        // onDismiss runs after the sheet has hidden, whether or not a user was saved.
        onDismiss()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
            horizontalAlignment = Alignment.Start
        ) {
            TextH3(if (mainUserMode) "Выберите основного пользователя" else "Выберите пациента")
            LazyColumn(
                modifier = Modifier.heightIn(min = 250.dp, max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding))
            ) {
                items(users) { user ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // This assignment comes before result so that both the check mark
                                // and the effect read the new id.
                                selectedId = user.PatientId
                                selectedId?.let { userId ->
                                    val barcode = userModel.getUserBarcode(userId)
                                    // A user with a null or empty barcode is handed to
                                    // onShowClinicConfirmationDialog instead of being saved.
                                    // Setting result to false still closes the sheet.
                                    if (barcode.isNullOrEmpty()) {
                                        onShowClinicConfirmationDialog(userId)
                                        result = false
                                    } else {
                                        result = true
                                    }
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        UserAvatar(user)
                        Spacer(modifier = Modifier.width(7.dp))
                        PrimaryText(user.FIO(), Modifier.weight(0.9f))
                        // Users who are not authorized get a warning icon after their name.
                        if (!user.IsAuthorized) {
                            Spacer(modifier = Modifier.width(7.dp))
                            Image(
                                painter = painterResource(R.drawable.ic_baseline_error_outline_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(top = 1.dp)
                                    .width(16.dp)
                            )
                        }
                        // The tick appears only for the selected user, and only if that user is
                        // authorized, so tapping an unauthorized user shows no tick.
                        AnimatedVisibility(
                            visible = selectedId == user.PatientId && user.IsAuthorized,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            TextH3(
                                text = "✓",
                                color = colorResource(id = R.color.colorSuccess),
                                modifier = Modifier,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
            PrimaryButton(
                text = "Добавить пользователя",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = {
                    scope.launch {
                        // The sheet is hidden before navigating, and onDismiss runs only after
                        // navigateToAddProfile returns.
                        sheetState.hide()
                        navigateToAddProfile()
                        onDismiss()
                    }
                }
            )
            // The bottom gap is 15 dp on API levels above Q (29) and 40 dp on Q and older.
            Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))

            // An otherwise empty spacer with navigationBarsPadding adds height equal to the
            // navigation bar inset, which keeps the button clear of the system bar.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
