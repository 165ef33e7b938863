/*
 * Derives the account's users, and the current user's identity document and contract, as
 * StateFlows built from UserDataManager, IdentityDocumentRepository and ContractRepository with
 * combine, and forwards user changes to the server. Every derived flow is shared eagerly in
 * viewModelScope, so its value follows its sources while the model lives, even with no collector.
 * setCurrentUser drives the current-user flows, and through init it also loads that user's
 * document and refreshes their contract in the getScope() scope. Changes go through act, which
 * runs the call in that scope, usually reloads the manager after a successful call, and reports a
 * failure with a toast.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.core.repository.ContractRepository
import ru.jalnezo.simedpatientcommon.core.repository.IdentityDocumentRepository

/**
 * The account's users for the screens of one activity: the main user, the active user (the
 * patient the app acts for) and the current user (the one whose profile is open), with the
 * current user's identity document and contract.
 */
class UserDataViewModel(application: Application) : BaseViewModel(application) {
    private val manager = UserDataManager.getInstance(application)
    private val contracts = ContractRepository.getInstance(application)
    private val documents = IdentityDocumentRepository.getInstance(application)
    /**
     * Scope from BaseViewModel's getScope(); the blocking repository loads in init and every act
     * block run in it.
     */
    private val io = getScope()
    /**
     * Patient id of the open profile; it stays null until setCurrentUser, and while it is null
     * every current-user flow below stays null.
     */
    private val currentUserId = MutableStateFlow<Int?>(null)
    /**
     * Only hideIdentityDocBanner writes this, and only to true, so once hidden the banner stays
     * hidden for the life of this model.
     */
    private val bannerHidden = MutableStateFlow(false)

    /**
     * Turns a flow into a StateFlow started eagerly in viewModelScope; initial is what readers get
     * until the source first emits.
     */
    private fun <T> Flow<T>.state(initial: T) = stateIn(viewModelScope, SharingStarted.Eagerly, initial)
    /**
     * Null when id is null or when no user in the list has that PatientId, for example after that
     * user was deleted and the list reloaded.
     */
    private fun find(users: List<UserDataModel>, id: Int?) = users.firstOrNull { it.PatientId == id }

    val users: StateFlow<List<UserDataModel>> = manager.users
    /**
     * Starts from manager.getMainUser(), so the main user can be read before combine has emitted.
     */
    val mainUser: StateFlow<UserDataModel?> = combine(users, manager.mainUserId, ::find).state(manager.getMainUser())
    /**
     * Falls back to the main user when the active id is null or missing from the list. For
     * example, with active 7 not in the list and main 3 present, the result is user 3.
     */
    val activeUser: StateFlow<UserDataModel?> = combine(users, manager.activeUserId, manager.mainUserId) { u, active, main ->
        find(u, active) ?: find(u, main)
    }.state(manager.getCurrentUser())
    /**
     * Unlike mainUser and activeUser, this starts at null and gets a value only once
     * setCurrentUser has run.
     */
    val currentUser: StateFlow<UserDataModel?> = combine(users, currentUserId, ::find).state(null)

    /**
     * Entry of the current user in the document map; null until an id is set and that id has an
     * entry.
     */
    private val currentDocument = combine(currentUserId, documents.states) { id, states -> states[id] }.state(null)
    /**
     * This flow and the two after it split the same entry, so they change together and are all
     * null while the entry is missing.
     */
    val currentUserIdentityDoc: StateFlow<IdentityDocument?> = currentDocument.map { it?.document }.state(null)
    val currentUserIdentityDocStatus: StateFlow<ActionStatus?> = currentDocument.map { it?.status }.state(null)
    val currentUserIdentityDocError: StateFlow<String?> = currentDocument.map { it?.error }.state(null)

    /** Shown only once the main user's document is known to be missing, until hidden. */
    val isIdentityDocBannerHidden: StateFlow<Boolean> = combine(bannerHidden, manager.mainUserId, documents.states) { hidden, id, states ->
        hidden || states[id]?.let { it.loaded && it.document == null } != true
    }.state(true)

    /**
     * Entry of the current user in the contract map, looked up the same way as currentDocument.
     */
    private val currentContract = combine(currentUserId, contracts.states) { id, states -> states[id] }.state(null)
    /**
     * Null while there is no entry. Any status other than Success gives false, including Sent
     * right after signing.
     */
    val isCurrentUserContractSigned: StateFlow<Boolean?> = currentContract.map { it?.signed }.state(null)
    val currentUserContractStatus: StateFlow<ActionStatus?> = currentContract.map { it?.status }.state(null)
    val currentUserContractFileStatus: StateFlow<ReceptionDocumentStatus?> = currentContract.map { it?.fileStatus }.state(null)
    val currentUserContracts: StateFlow<List<ReceptionDocumentEntity>?> = currentContract.map { it?.documents }.state(null)
    /**
     * Read again on each access; it is false until ClinicRepository holds a clinic whose
     * signContracts is true.
     */
    val isContractSigningEnabled: Boolean get() = contracts.isSigningEnabled

    /**
     * MutableStateFlow emits only values that differ from the last one, so setting the same user
     * again does not reload them.
     */
    init {
        // The main user's document is loaded because isIdentityDocBannerHidden depends on the main
        // user's entry.
        manager.mainUserId.filterNotNull().onEach { documents.load(it) }.launchIn(io)
        currentUserId.filterNotNull().onEach {
            documents.load(it)
            // refresh catches only IOException, so runCatching keeps any other failure from ending
            // this collector and stopping later refreshes.
            runCatching { contracts.refresh(it) }
        }.launchIn(io)
    }

    /** Runs a server call off the main thread; a failure is shown as a toast. onDone gets success. */
    private fun act(onDone: (Boolean) -> Unit = {}, block: () -> Unit) {
        io.launch {
            // A failure is reduced to a text; an exception with no message falls back to
            // toString(), so the toast still has content.
            val error = try { block(); null } catch (e: Exception) { e.message ?: e.toString() }
            // The toast and onDone run on the main thread. onDone gets true only when block
            // returned without throwing.
            withContext(Dispatchers.Main) {
                error?.let { Toast.makeText(getApplication(), it, Toast.LENGTH_LONG).show() }
                onDone(error == null)
            }
        }
    }

    fun hideIdentityDocBanner() {
        bannerHidden.value = true
    }

    /**
     * The value is read from SettingsManager on each call.
     */
    fun getLegalAge(): Int = SettingsManager.getIntOption(getApplication(), SettingType.MaxAgeForLegalPersonNeeded)

    /** The user whose profile (ProfileInfoPage) is shown. */
    fun setCurrentUser(patientId: Int) {
        // When the id changes, the init collector loads that user's document and refreshes their
        // contract.
        currentUserId.value = patientId
    }

    fun setCurrentUserRole(role: FamilyRole) {
        // Returns without doing anything before setCurrentUser has run.
        val id = currentUserId.value ?: return
        // manager.load() runs only after the server call succeeded, so the new role reaches users
        // only then.
        act { Api.bytes(getApplication(), "users/role", mapOf("patientId" to id, "role" to role.type)); manager.load() }
    }

    /** Deletes the current user (a family member) from the account. */
    fun deleteCurrentUser(onDone: (Boolean) -> Unit = {}) {
        // Without a current user the call returns at once and onDone is never called.
        val id = currentUserId.value ?: return
        act(onDone) { Api.bytes(getApplication(), "users/delete", mapOf("patientId" to id)); manager.load() }
    }

    /** Registers a family member, or with main the account's main user. */
    fun addUser(user: UserDataModel, main: Boolean, onDone: (Boolean) -> Unit = {}) = act(onDone) {
        // Sends the account phone along with the user; main is passed to the server as given.
        Api.bytes(getApplication(), "users/add", mapOf("phone" to manager.getPhone(), "main" to main, "user" to user))
        manager.load()
    }

    /**
     * Goes through act, so a failure shows a toast like the server calls above.
     */
    fun setMainUser(patientId: Int?) = act { manager.setMainUser(patientId) }

    /**
     * Unlike setMainUser, this runs directly on the caller's thread, with no toast on failure.
     */
    fun setActiveUser(patientId: Int?) = manager.setActiveUser(patientId)

    /**
     * The clinic id comes from DataPathDefault on each call.
     */
    fun getUserBarcode(patientId: Int): String? =
        manager.getBarcodeObserver(DataPathDefault.clinicIdLoadFromXml(getApplication()), patientId)

    fun updateContractForCurrentUser() {
        // Returns without doing anything before setCurrentUser has run; the download itself runs
        // in act.
        val id = currentUserId.value ?: return
        act { contracts.updateContract(id) }
    }
}
