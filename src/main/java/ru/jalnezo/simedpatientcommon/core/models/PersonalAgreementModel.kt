/*
 * Fetches the consent text for a person from the server and publishes either the text or an error
 * through two state flows.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.network.Api

/** The consent to personal data processing, made by the server for the person entered (HTML). */
class PersonalAgreementModel(application: Application) : BaseViewModel(application) {
    private val _text = MutableStateFlow<DocumentData?>(null)
    val text: StateFlow<DocumentData?> = _text.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun requestPersonalAgreement(user: UserDataModel) {
        // Both are cleared first, so while the new request runs a screen sees neither the previous
        // text nor the previous error.
        _text.value = null
        _error.value = null
        getScope().launch {
            try {
                // The user model is the request body, and the reply bytes are decoded as UTF-8
                // text.
                _text.value = DocumentData(Api.bytes(getApplication(), "agreement/personal", user).toString(Charsets.UTF_8))
            } catch (e: Exception) {
                // Any failure, not only a network error, lands here, with a fixed fallback text
                // when the exception has no message.
                _error.value = e.message ?: "Не удалось загрузить согласие"
            }
        }
    }
}
