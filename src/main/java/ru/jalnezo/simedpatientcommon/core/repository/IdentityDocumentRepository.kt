/*
 * Keeps one State per patientId in a StateFlow map. load fetches the stored document and iian, and
 * save sends new ones; each sets the entry to Sent while its request runs. Failures are recorded
 * in the state too: an ApiException becomes Error and any other exception InternalError, and save
 * also returns that status to its caller.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.helpers.PerApplication
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.core.network.ApiException

/** The users' identity documents and SNILS as the server keeps them, by patientId. Calls are blocking. */
class IdentityDocumentRepository private constructor(private val context: Context) {
    /** loaded: the first answer (or failure) has come; status Sent while a request runs. */
    data class State(
        val document: IdentityDocument? = null,
        val iian: String? = null,
        val status: ActionStatus? = null,
        val error: String? = null,
        val loaded: Boolean = false,
    )

    /**
     * Decoded by Gson from the server's answer; status and error are taken as the server sends
     * them.
     */
    private class Answer(val document: IdentityDocument?, val iian: String?, val status: ActionStatus?, val error: String?)

    private val _states = MutableStateFlow<Map<Int, State>>(emptyMap())
    val states: StateFlow<Map<Int, State>> = _states.asStateFlow()

    /**
     * Same read-modify-write as in ContractRepository: a missing entry starts as an empty State,
     * and change may run more than once.
     */
    private fun update(patientId: Int, change: (State) -> State) =
        _states.update { it + (patientId to change(it[patientId] ?: State())) }

    private fun failure(e: Exception) = if (e is ApiException) ActionStatus.Error else ActionStatus.InternalError

    fun load(patientId: Int) {
        // The old document stays in the entry while the request runs, so screens keep showing it.
        update(patientId) { it.copy(status = ActionStatus.Sent, error = null) }
        try {
            val a: Answer = Api.get(context, Api.path("identityDoc", "patientId" to patientId))
            // Replaces the whole entry with the answer and marks it loaded.
            update(patientId) { State(a.document, a.iian, a.status, a.error, true) }
        } catch (e: Exception) {
            // loaded is set on failure too, so an entry without a document then counts as known to
            // be missing; the old document is kept.
            update(patientId) { it.copy(status = failure(e), error = e.message, loaded = true) }
        }
    }

    /** Sends the document; on Success it becomes the stored one, otherwise the stored one stays. */
    fun save(patientId: Int, document: IdentityDocument, iian: String): ActionStatus {
        // Unlike load, a failed save does not touch loaded.
        update(patientId) { it.copy(status = ActionStatus.Sent, error = null) }
        return try {
            val a: Answer = Api.post(context, "identityDoc/save", mapOf("patientId" to patientId, "document" to document, "iian" to iian))
            // An answer without a status counts as Error.
            val status = a.status ?: ActionStatus.Error
            update(patientId) {
                // Only Success replaces the stored document and iian with the ones sent and clears
                // the error; any other status keeps them and takes the server's error.
                if (status == ActionStatus.Success) State(document, iian, status, null, true) else it.copy(status = status, error = a.error)
            }
            status
        } catch (e: Exception) {
            update(patientId) { it.copy(status = failure(e), error = e.message) }
            // Returns the same status that was written to the state.
            failure(e)
        }
    }

    companion object {
        private val instances = PerApplication(::IdentityDocumentRepository)

        @JvmStatic
        fun getInstance(context: Context): IdentityDocumentRepository = instances.get(context)
    }
}
