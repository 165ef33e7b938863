package ru.jalnezo.simedpatientcommon.core.businessLogic

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.PerApplication
import ru.jalnezo.simedpatientcommon.core.network.Api

/**
 * The signed-in account's users. The main user owns the account; the active user is the patient
 * the app acts for (the main user until another is chosen). Loading calls are blocking.
 */
class UserDataManager private constructor(private val context: Context) {
    class Barcode(val patientId: Int, val clinicId: Int, val barcode: String)
    class Account(val phone: String, val mainUserId: Int?, val users: List<UserDataModel>?, val barcodes: List<Barcode>?)

    private var barcodes: List<Barcode> = emptyList()
    private val _users = MutableStateFlow<List<UserDataModel>>(emptyList())
    val users: StateFlow<List<UserDataModel>> = _users.asStateFlow()
    private val _mainUserId = MutableStateFlow<Int?>(null)
    val mainUserId: StateFlow<Int?> = _mainUserId.asStateFlow()
    private val _activeUserId = MutableStateFlow<Int?>(null)
    val activeUserId: StateFlow<Int?> = _activeUserId.asStateFlow()

    fun getPhone(): String? = SettingsManager.getPhone(context)

    /** With no stored account, signs in through the server's sign-in stand-in. */
    fun signIn() {
        if (getPhone() != null) return
        val account: Account = Api.post(context, "signin", emptyMap<String, String>())
        SettingsManager.setPhone(context, account.phone)
    }

    /** Reloads the account's users from the server. */
    fun load() {
        val phone = getPhone() ?: return
        val account: Account = Api.get(context, Api.path("account", "phone" to phone))
        barcodes = account.barcodes.orEmpty()
        _users.value = account.users.orEmpty()
        _mainUserId.value = account.mainUserId
        if (_users.value.none { it.PatientId == _activeUserId.value }) _activeUserId.value = account.mainUserId
    }

    fun getUser(patientId: Int?): UserDataModel? = _users.value.firstOrNull { it.PatientId == patientId }

    fun getMainUser(): UserDataModel? = getUser(_mainUserId.value)

    fun getCurrentUser(): UserDataModel? = getUser(_activeUserId.value) ?: getMainUser()

    fun getBarcodeObserver(clinicId: Int, patientId: Int): String? =
        barcodes.firstOrNull { it.clinicId == clinicId && it.patientId == patientId }?.barcode

    /** Makes the user the account's main user at the server. */
    fun setMainUser(patientId: Int?) {
        val phone = getPhone() ?: return
        Api.post<Account>(context, "account/main", mapOf("phone" to phone, "patientId" to patientId))
        load()
    }

    fun setActiveUser(patientId: Int?) {
        _activeUserId.value = patientId
    }

    companion object {
        private val instances = PerApplication(::UserDataManager)

        @JvmStatic
        fun getInstance(context: Context): UserDataManager = instances.get(context)
    }
}
