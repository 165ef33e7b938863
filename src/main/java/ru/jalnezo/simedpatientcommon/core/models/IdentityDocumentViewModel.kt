package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.repository.IdentityDocumentRepository

/**
 * Loads and saves a user's identity document and SNILS (states by patientId, shared with
 * UserDataViewModel) and tells the listener how a save ended.
 */
class IdentityDocumentViewModel(application: Application) : BaseViewModel(application) {
    private val repository = IdentityDocumentRepository.getInstance(application)
    private var resultListener: ((ActionStatus) -> Unit)? = null

    val states: StateFlow<Map<Int, IdentityDocumentRepository.State>> = repository.states

    fun setIdentityDocumentResultListener(listener: (ActionStatus) -> Unit) {
        resultListener = listener
    }

    fun load(patientId: Int) {
        getScope().launch { repository.load(patientId) }
    }

    /** Status Sent, then the server's answer; a failure is shown as a toast, the listener gets the result. */
    fun save(document: IdentityDocument, iian: String, patientId: Int) {
        getScope().launch {
            val status = repository.save(patientId, document, iian)
            withContext(Dispatchers.Main) {
                if (status != ActionStatus.Success)
                    Toast.makeText(getApplication(), repository.states.value[patientId]?.error ?: "Не удалось сохранить документ", Toast.LENGTH_LONG).show()
                resultListener?.invoke(status)
            }
        }
    }
}
