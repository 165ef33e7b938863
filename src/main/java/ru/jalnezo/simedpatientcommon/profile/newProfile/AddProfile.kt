/*
 * Provides the add-profile screen and wires it into navigation as a typed route destination. Data
 * flows in a loop: the form hands personal data to PersonalAgreementModel, and the model's
 * agreement text and error come back as Compose state that re-renders the form. The signup mode is
 * read from settings, and the default clinic's optional policy link is read from ClinicRepository;
 * together they decide whether the info banner and the policy link appear. The finished
 * UserDataModel goes to the caller's onSubmit.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PersonalAgreementModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.Page

fun NavGraphBuilder.AddFamilyProfile(
    onSubmit: (data: UserDataModel) -> Unit,
) {
    // The destination passes only onSubmit, so AddProfile runs with familyMemberMode true and no
    // phone.
    composable<AddProfileRoute> {
        AddProfile(
            onSubmit = onSubmit
        )
    }
}

/**
 * navOptions is forwarded unchanged; null means navigation with default options.
 */
fun NavController.navigateToAddProfile(navOptions: NavOptions? = null) {
    navigate(AddProfileRoute, navOptions)
}


@Composable
fun AddProfile(
    onSubmit: (data: UserDataModel) -> Unit,
    familyMemberMode: Boolean = true,
    phone: String? = null
) {
    val context = LocalContext.current

    // viewModel() scopes the model to the current ViewModelStoreOwner, so the agreement text and
    // error outlive recomposition and configuration changes.
    val addProfileModel: PersonalAgreementModel = viewModel()
    val requestedAgreementText by addProfileModel.text.collectAsState()
    val error by addProfileModel.error.collectAsState()

    // Null until the repository publishes a default clinic, which hides the policy link.
    val clinicConfig by ClinicRepository.getInstance(context).defaultClinic.collectAsState()

    // remember has no keys, so the setting is read once when the screen enters composition; a
    // change made while it is shown is not picked up.
    val addProfileMode = remember {
        AddUserMode.fromInt(
            SettingsManager.getIntOption(context, SettingType.RegisteringAdditionClients)
        )
    }


    Page(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 20.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier
                .size(150.dp)
                .align(Alignment.CenterHorizontally)
        )
        Spacer(modifier = Modifier.height(20.dp))

        // The banner needs both flags, for example familyMemberMode false with Underage mode shows
        // no banner even though isUnderage below is still true.
        if (familyMemberMode && addProfileMode == AddUserMode.Underage) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = colorResource(R.color.colorBackgroundGray),
                        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))
                    )
                    .padding(horizontal = 15.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_baseline_info_24),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(R.color.colorBlackText)
                )
                Text(
                    text = "Можно зарегистрировать только несовершеннолетних членов семьи",
                    color = colorResource(R.color.colorBlackText)
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        // isUnderage depends only on the settings mode, not on familyMemberMode, so the underage
        // rule reaches the form in both uses.
        AddNewProfileForm(
            showRole = familyMemberMode,
            isUnderage = addProfileMode == AddUserMode.Underage,
            phone = phone,
            onSubmit = onSubmit,
            onPersonalDataSubmit = {
                addProfileModel.requestPersonalAgreement(it)
            },
            document = requestedAgreementText,
            agreementError = error
        )
        // The link is shown only when a clinic config exists and its policy link is non-null and
        // not blank; an empty or whitespace string hides it.
        clinicConfig?.personPolicyLink?.let { policyUrl ->
            if (policyUrl.isNotBlank()) {
                Spacer(Modifier.weight(1f))
                val labelText = stringResource(R.string.user_privacy_policy_url_text)
                ClickableText(
                    text = labelText,
                    modifier = Modifier
                        .padding(vertical = 5.dp)
                        .align(Alignment.CenterHorizontally),
                    textAlign = TextAlign.Center,
                    fontSize = 14.sp,
                    onClick = {
                        try {
                            // The URL is opened with an ACTION_VIEW intent from the composition's
                            // context; any exception thrown here, such as when no activity can
                            // handle the URI, is caught so the click does not crash the screen.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl))
                            )
                        } catch (exc: Exception) {
                            //redirect error
                        }

                    }
                )
            }
        }
    }
}
