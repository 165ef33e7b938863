package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.core.repository.ContractRepository

/**
 * Confirms an action with a code sent to the account's phone: requestCode() asks the server for a
 * code (by SMS or by an incoming call) and starts the countdown before the next request;
 * checkCode() performs the mode's action with the code.
 */
class PhoneConfirmationModel(application: Application) : BaseViewModel(application) {
    private class CodeAnswer(val sms: Boolean, val blockedSecs: Int)

    private val users = UserDataManager.getInstance(application)
    private val _requestBlockedSecs = MutableStateFlow(0)
    val requestBlockedSecs: StateFlow<Int> = _requestBlockedSecs.asStateFlow()
    private val _success = MutableStateFlow(false)
    private val _codeError = MutableStateFlow<String?>(null)
    val codeError: StateFlow<String?> = _codeError.asStateFlow()
    private var sms by mutableStateOf(true)
    private var countdown: Job? = null
    private var mode = PhoneConfirmDialogMode.DeleteUser
    private var patientId: Int? = null

    /** How the last code came: true for SMS, false for a call (true before any request). */
    fun isSMSMode(): Boolean = sms

    fun isSuccess(): StateFlow<Boolean> = _success

    fun reset() {
        countdown?.cancel()
        _requestBlockedSecs.value = 0
        _success.value = false
        _codeError.value = null
    }

    /** Sets the mode and asks for a code, unless the last one is still within its countdown. */
    fun requestCode(mode: PhoneConfirmDialogMode, patientId: Int? = null) {
        this.mode = mode
        this.patientId = patientId
        _success.value = false
        _codeError.value = null
        if (_requestBlockedSecs.value > 0) return
        getScope().launch {
            try {
                val answer: CodeAnswer = Api.post(getApplication(), "phone/code", mapOf("phone" to users.getPhone()))
                sms = answer.sms
                startCountdown(answer.blockedSecs)
            } catch (e: Exception) {
                _codeError.value = e.message
            }
        }
    }

    private fun startCountdown(secs: Int) {
        countdown?.cancel()
        _requestBlockedSecs.value = secs
        countdown = viewModelScope.launch {
            while (_requestBlockedSecs.value > 0) {
                delay(1000)
                _requestBlockedSecs.value -= 1
            }
        }
    }

    /** DeleteUser deletes the account's profile; SignContract signs the patient's contract. */
    fun checkCode(code: String) {
        _codeError.value = null
        getScope().launch {
            try {
                val phone = users.getPhone()
                when (mode) {
                    PhoneConfirmDialogMode.DeleteUser -> {
                        Api.bytes(getApplication(), "account/delete", mapOf("phone" to phone, "code" to code))
                        users.load()
                    }
                    PhoneConfirmDialogMode.SignContract -> {
                        Api.bytes(getApplication(), "contract/sign", mapOf("phone" to phone, "code" to code, "patientId" to patientId))
                        patientId?.let { ContractRepository.getInstance(getApplication()).signed(it) }
                    }
                }
                _success.value = true
            } catch (e: Exception) {
                _codeError.value = e.message
            }
        }
    }
}
