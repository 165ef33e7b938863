/*
 * Builds the profile screen: a header with the main user's avatar and a logout button, an
 * identity-document banner, the main user's card, an optional family list, a delete-profile button
 * and a privacy-policy link. ProfilePage reads state from three view models scoped to the hosting
 * activity and from the clinic repository's default clinic. Rows are drawn by the private item
 * composables and UserAvatar. Deleting the profile takes two dialogs in order:
 * DeleteProfileConfirmDialog asks for consent, then PhoneConfirmDialog in DeleteUser mode confirms
 * by phone code before onProfileDeleted runs.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.IdentityDocumentBanner
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryBoldText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.TextH4
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Draws a 44 dp round badge with the user's initials, or a shimmering circle of the same size
 * while the user is still null. It is clickable only when onClick is given and enabled is true.
 */
@Composable
fun UserAvatar(user: UserDataModel?, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: (() -> Unit)? = null)
{
    // A null user means data is not loaded yet. The placeholder keeps the layout size steady, and
    // returning early skips the card, which needs a non-null user.
    if (user == null) {
        Box(
            modifier = modifier
                .size(44.dp)
                .clip(CircleShape)
                .shimmerEffect()
        )
        return
    }

    // The click modifier comes after size, so the touch target is the 44 dp circle. When enabled
    // is false or there is no handler, Modifier adds nothing and the badge does not respond to
    // taps.
    val finalModifier = modifier
        .size(44.dp)
        .then(if (onClick != null && enabled) Modifier.clickable(onClick = onClick) else Modifier)
    // The disabled color is applied only through enabled. The null-user branch has no color at
    // all.
    ElevatedCard(
        modifier = finalModifier,
        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(if (enabled) R.color.colorPrimary else R.color.colorDisabled),
            contentColor = colorResource(R.color.colorWhite)
        ),
        shape = CircleShape
    )
    {
        // Name and Surname must be non-empty, because first() throws on an empty string. For
        // example, Name "anna" and Surname "petrova" give "AP".
        Text(
            "${user.Name.first().uppercaseChar()}${user.Surname.first().uppercaseChar()}",
            modifier = Modifier
                .fillMaxSize()
                .wrapContentHeight(), textAlign = TextAlign.Center,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}

/**
 * One row in the family list. The first line holds the full name and a warning icon when the
 * member is not authorized. The second line holds the family role and the birthdate.
 */
@Composable
private fun FamilyMemberItem(model: UserDataModel, onClick: () -> Unit)
{
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(vertical = 10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextH4(model.FIO(), Modifier.weight(0.9f))
            // The icon appears only for members with IsAuthorized false. Its width is fixed at 16
            // dp, so long names still wrap inside the 0.9 weight beside it.
            if (!model.IsAuthorized) {
                Image(
                    painter = painterResource(R.drawable.ic_baseline_error_outline_24),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .width(16.dp)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A null Role is read as Other's type. A Role that fromInt does not recognise (returns
            // null) also falls back to Other's text, so a label is shown in every case.
            SecondaryText(
                FamilyRole.fromInt(
                    model.Role ?: FamilyRole.Other.type
                )?.text ?: FamilyRole.Other.text
            )
            SecondaryText(model.birthdateText())
        }
    }
}

/**
 * The main user's card: name, birthdate and phone on the left, and the avatar on the right.
 * onAvatarClick is passed straight to UserAvatar, so null leaves the avatar inert.
 */
@Composable
private fun MainUserItem(
    model: UserDataModel,
    onClick: () -> Unit = {},
    onAvatarClick: (() -> Unit)? = null,
)
{
    // The whole row is one click target that opens the profile. Taps on the avatar go to its own
    // handler when one is set.
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp)
        ,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier
            .weight(0.9f)
            .padding(end = 7.dp)
            , horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(7.dp)) {
            TextH4(model.FIO())
            // Labels and values sit in two parallel columns with the same 7 dp spacing, so each
            // value lines up with its label row.
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    SecondaryText(model.birthdateText())
                    // The phone label and value are both hidden when Phone is null or empty, so
                    // the two columns keep the same number of rows.
                    if (!model.Phone.isNullOrEmpty()) {
                        SecondaryText(stringResource(R.string.comm_phone))
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // An empty text fills the row beside the birthdate, so the bold phone value
                    // lands on the same row as its label in the left column.
                    SecondaryText("")
                    if (!model.Phone.isNullOrEmpty()) {
                        // A number without the "+7" prefix gets one added, for example
                        // "9001234567" becomes "+79001234567". A number that already starts with
                        // "+7" is shown unchanged.
                        SecondaryBoldText(
                            if (!model.Phone.startsWith("+7")) "+7${model.Phone}" else model.Phone
                        )
                    }
                }
            }
        }
        // IntrinsicSize.Max lets this column take the height of the row's tallest content, with
        // the avatar aligned to its end.
        Column(modifier = Modifier.height(IntrinsicSize.Max), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.End) {
            UserAvatar(model, onClick = onAvatarClick)
        }
    }
}

/**
 * The first step of profile deletion. It warns that the profile will be removed and explains how
 * the code will arrive. onAccept moves on to phone confirmation, and onDismiss cancels.
 */
@Composable
private fun DeleteProfileConfirmDialog(onDismiss: () -> Unit, onAccept: () -> Unit, smsMode: Boolean, phone: String)
{
    // The text is built once per time the dialog enters composition. smsMode picks between the
    // SMS-code wording and the incoming-call wording. The "{phone}" placeholder is then replaced
    // with the number, prefixed with "+7" when missing. Because ProfilePage drops this dialog from
    // composition when closed, each opening rebuilds the text from current values.
    val message by remember { mutableStateOf("Для подтверждения удаления профиля на телефон {phone} ${if (smsMode) "будет отправлен СМС код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации. \nВы уверены, что хотите удалить профиль?" else "поступит входящий вызов, в котором Вам будет сообщен проверочный код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации.\nВы уверены, что хотите удалить профиль?" }".replace("{phone}", if (phone.startsWith("+7")) " $phone" else " +7${phone}")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(modifier = Modifier, colors = ButtonDefaults.textButtonColors(
            contentColor = colorResource(R.color.colorPrimary)
        ), onClick = onAccept) { Text(stringResource(R.string.accept)) }  },
        dismissButton = { TextButton(colors = ButtonDefaults.textButtonColors(
            contentColor = colorResource(R.color.colorPrimary)
        ), onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = {  Text(stringResource(R.string.comm_attention), color = colorResource(
            R.color.colorPrimary
        ), fontWeight = FontWeight.Bold) },
        containerColor = Color.White,
        text = { PrimaryText(message) },
    )
}

/**
 * The profile screen entry point. Navigation and result callbacks are passed in. State comes from
 * the activity-scoped view models, so it is shared with any other screen that uses the same
 * activity as owner.
 */
@Composable
fun ProfilePage(navigateToProfileInfo: (Int) -> Unit, navigateToAddProfile: () -> Unit, navigateToEditIdentityDoc: () -> Unit, onLogout: () -> Unit, onProfileDeleted: () -> Unit, onShowPrivacyPolicy: (url: String) -> Unit)
{
    // The local context must be a ComponentActivity, or this cast throws. The activity is also the
    // ViewModelStoreOwner for the three viewModel calls below.
    val activity = LocalContext.current as ComponentActivity
    val userModel: UserDataViewModel = viewModel(activity)
    val phoneModel: PhoneConfirmationModel = viewModel(activity)
    val selectUserModel: SelectUserViewModel = viewModel(activity)
    val clinic = ClinicRepository.getInstance(activity).defaultClinic.collectAsState()
    val mainUser = userModel.mainUser.collectAsState()
    val userList = userModel.users.collectAsState()
    val bannerHidden = userModel.isIdentityDocBannerHidden.collectAsState()

    // The phone model's countdown, in seconds. Any positive value blocks a new code request, which
    // disables the delete button and shows the remaining time.
    val requestBlockedTimer = phoneModel.requestBlockedSecs.collectAsState()
    val requestIsBlocked = requestBlockedTimer.value > 0

    // Two flags drive the delete flow. enterDeleteProfileConfirmCode shows the consent dialog, and
    // showDeleteProfileDialog shows the phone-code dialog. Accepting consent sets the second flag
    // and clears the first, so only one dialog is shown at a time.
    var showDeleteProfileDialog by remember { mutableStateOf(false) }
    var enterDeleteProfileConfirmCode by remember { mutableStateOf(false) }

    val keyboard = LocalSoftwareKeyboardController.current

    // The setting is read once and remembered. If it changes while this screen stays composed, the
    // family section and avatar action do not update until the screen is recreated.
    val addUserEnabled = remember { SettingsManager.getIntOption(activity, SettingType.RegisteringAdditionClients) != AddUserMode.Blocked.type }

    // mainUser is dereferenced with !!, which holds because the delete button that sets this flag
    // is drawn only while mainUser is non-null.
    if (enterDeleteProfileConfirmCode) {
        DeleteProfileConfirmDialog({
            enterDeleteProfileConfirmCode = false
        }, {
            showDeleteProfileDialog = true
            enterDeleteProfileConfirmCode = false
        }, phoneModel.isSMSMode(), mainUser.value!!.Phone)
    }

    // The phone-code dialog in DeleteUser mode. Dismissing it just closes it. Its success callback
    // closes it and then reports the deletion through onProfileDeleted.
    if (showDeleteProfileDialog) {
        PhoneConfirmDialog({ showDeleteProfileDialog = false }, {
            showDeleteProfileDialog = false
            onProfileDeleted()
        }, mode = PhoneConfirmDialogMode.DeleteUser)
    }

    // Keyed on the dialog flag, so this runs on first composition and each time the flag changes.
    // When the flag is false, it waits 100 ms and then hides the soft keyboard the code dialog may
    // have opened. If the flag flips during the delay, the coroutine is cancelled and restarted.
    LaunchedEffect(showDeleteProfileDialog) {
        if (showDeleteProfileDialog) return@LaunchedEffect
        delay(100)
        keyboard?.hide()
    }

    Column(
        modifier = Modifier.padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader(
            "Мой профиль",
            paddings = PageHeaderDefaultPaddings(top = 15.dp, end = 7.dp)
        )
        {
            // The context is read inside the header's content lambda and captured for the click
            // handler, so SettingsManager gets it without a composable lookup at click time.
            val headerContext = LocalContext.current
            Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(mainUser.value, Modifier.padding(start = 7.dp))
                // onLogout is called only when SettingsManager.logOut reports success. On a false
                // result, the screen stays as it is.
                IconButton(
                    onClick = { if (SettingsManager.logOut(headerContext))
                        onLogout() }
                )
                {
                    Icon(
                        Icons.AutoMirrored.Filled.ExitToApp,
                        null,
                        tint = colorResource(R.color.colorPrimary)
                    )
                }
            }
        }
        // Every control below needs a loaded main user. Without one, only the no-data text is
        // shown.
        if (mainUser.value != null) {
            Column(verticalArrangement = Arrangement.Top) {
                // The banner is visible only while the hidden flag equals false. Hiding it goes
                // through the user model, so the flow updates and AnimatedVisibility animates it
                // out.
                AnimatedVisibility(
                    visible = bannerHidden.value == false,
                    modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
                ) {
                    IdentityDocumentBanner(
                        onEdit = navigateToEditIdentityDoc,
                        onHide = {
                            userModel.hideIdentityDocBanner()
                        }
                    )
                }
                // When adding users is allowed, tapping the avatar opens the user selector with
                // both flags true. Otherwise null is passed and the avatar is not clickable.
                MainUserItem(mainUser.value!!, { navigateToProfileInfo(mainUser.value!!.PatientId) }, if (addUserEnabled) { { selectUserModel.showSelectUser(true, true) } } else null)
                HorizontalDivider()
                // The whole family section depends on the remembered addUserEnabled value.
                if (addUserEnabled) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextH3(stringResource(R.string.my_family))
                        IconButton(
                            onClick = navigateToAddProfile,
                            modifier = Modifier
                                .background(colorResource(R.color.colorPrimary), CircleShape)
                                .size(26.dp)
                        ) {
                            Icon(Icons.Default.Add, null, tint = colorResource(R.color.colorWhite))
                        }
                    }
                    // A list of at most one entry is treated as having no family members, and the
                    // empty-family text is shown instead. Its weight of 1 fills the space the list
                    // would take.
                    if (userList.value.size <= 1) {
                        SecondaryText(
                            stringResource(R.string.user_family_empty),
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .align(Alignment.CenterHorizontally)
                                .weight(1f)
                        )
                    } else {
                        LazyColumn(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 15.dp),
                        ) {
                            // Each entry is compared with the main user using ==. The match is
                            // drawn with MainUserItem and the others with FamilyMemberItem. Each
                            // tap opens that entry's profile by PatientId.
                            items(userList.value) { user ->
                                if (user == mainUser.value)
                                    MainUserItem(user, {
                                        navigateToProfileInfo(user.PatientId)
                                    }, {
                                        selectUserModel.showSelectUser(true, true)
                                    })
                                else
                                    FamilyMemberItem(user)
                                        { navigateToProfileInfo(user.PatientId) }
                            }
                        }
                    }
                } else {
                    // When the family section is off, this weighted spacer fills the gap so the
                    // delete button stays near the bottom.
                    Spacer(modifier = Modifier.weight(0.9f))
                }
                if (requestIsBlocked) {
                    SecondaryText(
                        "Запрос следующего кода возможен через ${requestBlockedTimer.value} сек.",
                        Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
                // Pressing the button only opens the consent dialog. It is disabled while the
                // code-request countdown is running.
                PrimaryButton(stringResource(R.string.delete_profile),
                    Modifier.align(Alignment.CenterHorizontally),
                    enabled = !requestIsBlocked
                ) { enterDeleteProfileConfirmCode = true }
                // The privacy link is shown only when a default clinic exists and its
                // personPolicyLink is non-null and not blank. The link text is passed unchanged to
                // onShowPrivacyPolicy.
                clinic.value?.personPolicyLink?.let { link ->
                    if (link.isNotBlank()) {
                        ClickableText(
                            stringResource(R.string.user_privacy_policy_url_text),
                            Modifier
                                .padding(
                                    top = 15.dp,
                                    bottom = 10.dp
                                )
                                .align(Alignment.CenterHorizontally),
                            fontSize = 14.sp,
                            onClick = {
                                onShowPrivacyPolicy(link)
                            },
                        )
                    }
                }
            }
        } else {
            // Shown when mainUser is null. Unlike UserAvatar, this branch draws no shimmer.
            PrimaryText(
                stringResource(R.string.no_user_data),
                Modifier
                    .fillMaxSize()
                    .wrapContentHeight(),
                TextAlign.Center
            )
        }
    }
}
