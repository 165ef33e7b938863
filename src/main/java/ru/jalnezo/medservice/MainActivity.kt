/*
 * Hosts every screen in the main_container and starts the account load. The three bottom buttons
 * call showTop, which empties the back stack before swapping the screen. Inner screens arrive
 * through ChangeFragment and are stacked. load() signs in and then loads the clinic and the users
 * on the IO dispatcher. It keeps its Job in loading, which the branches button and ProfileHost
 * join before they read the current or main user. HomeFragment and ProfileFragment are Compose
 * views that cast their activity to MainActivity to call ChangeFragment, loading and load.
 * ProfileHost runs the profile navigation graph and its dialogs from remembered flags and
 * activity-scoped view models.
 */
package ru.jalnezo.medservice

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.medservice.ui.branches.BranchesFragment
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.OnChangeFragmentListener
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexMapFragment
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.BranchPager
import ru.jalnezo.simedpatientcommon.mainScreen.ServiceRecordButtons
import ru.jalnezo.simedpatientcommon.profile.DocumentPage
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentForm
import ru.jalnezo.simedpatientcommon.profile.ProfileInfoPage
import ru.jalnezo.simedpatientcommon.profile.ProfilePage
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectUserDialog
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddFamilyProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page

/**
 * The start: loads the clinic and the account's users from the server, shows home, and switches
 * between home, the branches list and the profile.
 */
class MainActivity : AppCompatActivity(), OnChangeFragmentListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Home is a top-level screen, so any stacked pages are dropped.
        findViewById<View>(R.id.nav_home)!!.setOnClickListener { showTop(HomeFragment()) }
        // The branches list asks promotions for the current user: it opens once the account is loaded.
        findViewById<View>(R.id.nav_branches)!!.setOnClickListener {
            // Waits for the running load. If the load failed, or the account has no current user,
            // the tap does nothing.
            lifecycleScope.launch {
                loading.join()
                if (UserDataManager.getInstance(this@MainActivity).getCurrentUser() != null) showTop(BranchesFragment())
            }
        }
        findViewById<View>(R.id.nav_profile)!!.setOnClickListener { showTop(ProfileFragment()) }
        // Only on first creation; after recreation the fragment manager restores the screen that
        // was shown. load() still runs on each onCreate.
        if (savedInstanceState == null) showTop(HomeFragment())
        // Runs last in onCreate, so loading is set before any button click can join it.
        load()
    }

    /** The last load(). */
    lateinit var loading: Job

    /** Signs in when no account is stored, then loads the clinic and the account's users. */
    fun load() = lifecycleScope.launch(Dispatchers.IO) {
        // The steps run in order. An IOException at any step skips the rest, and the joiners of
        // loading still resume.
        try {
            UserDataManager.getInstance(this@MainActivity).signIn()
            ClinicRepository.getInstance(this@MainActivity).load()
            UserDataManager.getInstance(this@MainActivity).load()
        } catch (e: IOException) {
            // Toasts must be shown on the main thread, while this coroutine runs on IO.
            withContext(Dispatchers.Main) { Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show() }
        }
    }.also { loading = it }

    /**
     * Pops every back-stack entry, including the first, then replaces without stacking, so
     * top-level screens never pile up. Example: home, then doctor selection stacked as "Home",
     * then a tap on profile leaves only the profile, and back leaves the activity.
     */
    private fun showTop(fragment: Fragment) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }

    /**
     * The tag names both the fragment and its back-stack entry. With addToBackStack, back restores
     * the screen that was replaced.
     */
    override fun ChangeFragment(fragment: Fragment, tag: String?, addToBackStack: Boolean) {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment, tag)
            .apply { if (addToBackStack) addToBackStack(tag) }.commit()
    }
}

class HomeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            setContent {
                val activity = requireActivity() as MainActivity
                // The clinic id is read from resources, so it stays the same on every
                // recomposition.
                val clinicId = DataPathDefault.clinicIdLoadFromXml(activity)
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(vertical = 15.dp),
                    Arrangement.spacedBy(15.dp)
                ) {
                    // Opens doctor selection for this clinic, stacked under "Home" so back returns
                    // here.
                    ServiceRecordButtons({
                        activity.ChangeFragment(DoctorSelectionFragment.newInstance(clinicId), "Home", true)
                    }, Modifier.padding(horizontal = 15.dp))
                    // Opens the map for the clinic and the value the pager reports, also stacked
                    // under "Home".
                    BranchPager({
                        activity.ChangeFragment(YandexMapFragment.newInstance(clinicId, it), "Home", true)
                    }, null)
                }
            }
        }
}

class ProfileFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply { setContent { ProfileHost(requireActivity() as MainActivity) } }
}

@Composable
private fun ProfileHost(activity: MainActivity) {
    // The view models are scoped to the activity, so other screens of the same activity get the
    // same instances and their state outlives this fragment's view.
    val nav = rememberNavController()
    val usersVM: UserDataViewModel = viewModel(activity)
    val selectUserVM: SelectUserViewModel = viewModel(activity)
    val documentVM: IdentityDocumentViewModel = viewModel(activity)
    val selectRequest by selectUserVM.request.collectAsState()
    var clinicConfirmation by remember { mutableStateOf(false) }
    var deleteMember by remember { mutableStateOf(false) }
    var document by remember { mutableStateOf<ReceptionDocumentEntity?>(null) }
    val mainUser by usersVM.mainUser.collectAsState()
    // launchSingleTop keeps repeated calls from stacking several register pages.
    val register = { nav.navigate("register") { launchSingleTop = true } }

    // An account loaded without a main user registers one first.
    LaunchedEffect(mainUser) {
        activity.loading.join()
        withContext(Dispatchers.Main) { if (UserDataManager.getInstance(activity).getMainUser() == null) register() }
    }

    // Shown while the select-user view model holds a request. Its last callback raises the clinic
    // confirmation dialog.
    selectRequest?.let {
        SelectUserDialog(it.mainUserMode, it.preselectCurrent, { nav.navigateToAddProfile() }, selectUserVM::dismiss,
            { clinicConfirmation = true })
    }
    // Both buttons only close this notice; the user stays unselected.
    if (clinicConfirmation) ConfirmationDialog(
        title = "Пользователь не подтверждён",
        message = "Чтобы выбрать этого пользователя, подтвердите его данные в клинике.",
        onAccept = { clinicConfirmation = false },
        onDismiss = { clinicConfirmation = false })
    // Accepting closes the dialog before the delete starts. A successful delete pops the info page
    // and returns to the list.
    if (deleteMember) ConfirmationDialog(
        message = "Удалить члена семьи из профиля?",
        onAccept = {
            deleteMember = false
            usersVM.deleteCurrentUser { if (it) nav.popBackStack() }
        },
        onDismiss = { deleteMember = false })

    // The graph starts at the profile list. Routes: info, document, identityDoc/{id}, register and
    // the family-member form.
    NavHost(nav, "profile") {
        composable("profile") {
            // Sets the current user before opening info, so the info page shows that user. Editing
            // the identity document registers the result listener before navigating, so a
            // successful save pops back. It does nothing without a main user. Logout reruns
            // load(), which replaces the loading job.
            ProfilePage(
                navigateToProfileInfo = {
                    usersVM.setCurrentUser(it)
                    nav.navigate("info")
                },
                navigateToAddProfile = { nav.navigateToAddProfile() },
                navigateToEditIdentityDoc = {
                    documentVM.setIdentityDocumentResultListener { if (it == ActionStatus.Success) nav.popBackStack() }
                    usersVM.mainUser.value?.let { nav.navigate("identityDoc/${it.PatientId}") }
                },
                onLogout = { activity.load() },
                onProfileDeleted = register,
                onShowPrivacyPolicy = { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) })
        }
        composable("info") {
            // Opens the shown document through the remembered document state, and edits a member's
            // identity document through its numeric id in the route.
            ProfileInfoPage(
                onShowDocument = {
                    document = it
                    nav.navigate("document")
                },
                onShowDeleteProfileDialog = { deleteMember = true },
                navigateBack = { nav.popBackStack() },
                navigateToEditIdentityDoc = { nav.navigate("identityDoc/$it") },
                navigateToEditDMS = {})
        }
        // Adds the family-member form to this graph. A successful add, not as main user, returns
        // to the previous page.
        AddFamilyProfile { usersVM.addUser(it, false) { ok -> if (ok) nav.popBackStack() } }
        // The id comes from the route, built here from numeric PatientId values. A missing or
        // non-numeric id throws.
        composable("identityDoc/{id}") { entry ->
            val id = entry.arguments?.getString("id")!!.toInt()
            // Loads per id. The states map is keyed by id, so each page reads only its own entry
            // and shows the loading indicator until that entry is loaded. The form is disabled
            // while the status is Sent.
            LaunchedEffect(id) { documentVM.load(id) }
            val state = documentVM.states.collectAsState().value[id]
            Page {
                if (state?.loaded == true) IdentityDocumentForm(
                    document = state.document,
                    initialIian = state.iian,
                    enabled = state.status != ActionStatus.Sent
                ) { doc, iian -> documentVM.save(doc, iian, id) }
                else LoadingIndicator()
            }
        }
        // document is set before navigating here. If it is null, the page stays empty. A missing
        // current user passes 0 as the patient id.
        composable("document") {
            document?.let { DocumentPage(it, usersVM.currentUser.value?.PatientId ?: 0) { nav.popBackStack() } }
        }
        composable("register") {
            // Adds the user as main user. On success it goes to the profile with popUpTo(0), which
            // clears the whole stack so back can't return to registration.
            AddProfile({
                usersVM.addUser(it, true) { ok -> if (ok) nav.navigate("profile") { popUpTo(0) } }
            }, false, UserDataManager.getInstance(activity).getPhone())
        }
    }
}
