/*
 * Keeps one State per patientId in a StateFlow map and updates it as contract calls progress.
 * refresh loads the status and document list from the server, takes each document's status from
 * docDB, and for a signed contract either marks the files ready or calls updateContract.
 * updateContract marks every document Loading, downloads each file into filesDir under its
 * documentGUID, and records Success or Error per document both in docDB and in the state. signed
 * marks the entry Sent and then refreshes. Every call blocks the thread it runs on.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.PerApplication
import ru.jalnezo.simedpatientcommon.core.network.Api

/**
 * The service contract of each patient: its signing status, its documents and their files, which
 * live in ApplicationDataManager's files folder named by documentGUID. Loading calls are blocking.
 */
class ContractRepository private constructor(private val context: Context) {
    /**
     * error holds the message of the last failed status request and is cleared by the next
     * successful one.
     */
    data class State(
        val status: ActionStatus? = null,
        val fileStatus: ReceptionDocumentStatus? = null,
        val documents: List<ReceptionDocumentEntity>? = null,
        val error: String? = null
    ) {
        /**
         * Sent, Error and null all count as not signed.
         */
        val signed: Boolean get() = status == ActionStatus.Success
    }

    private class Answer(val status: ActionStatus?, val documents: List<ReceptionDocumentEntity>?)

    private val _states = MutableStateFlow<Map<Int, State>>(emptyMap())
    val states: StateFlow<Map<Int, State>> = _states.asStateFlow()

    val isSigningEnabled: Boolean
        get() = ClinicRepository.getInstance(context).defaultClinic.value?.signContracts == true

    /**
     * Opened on first use and then kept for the life of the repository.
     */
    private val docDB by lazy { ReceptionRecordDocumentsDBHelper(DBHelper(context).writableDatabase) }
    /**
     * Built again on each access from ApplicationDataManager's current files folder.
     */
    private val filesDir get() = File(ApplicationDataManager.getInstance(context).getFilesDir())

    /**
     * A patient with no entry starts from an empty State. MutableStateFlow.update retries the
     * change if another thread changed the map in between, so change may run more than once.
     */
    private fun update(patientId: Int, change: (State) -> State) =
        _states.update { it + (patientId to change(it[patientId] ?: State())) }

    /** The status and documents from the server, or null (status Error) when the request fails. */
    private fun loadStatus(patientId: Int): List<ReceptionDocumentEntity>? = try {
        // ApiException is an IOException, so server errors land in the catch below as well.
        val answer: Answer = Api.get(context, Api.path("contract/status", "patientId" to patientId))
        // Document statuses come from docDB, not from the server; a GUID that docDB doesn't know
        // gets Unknown.
        val docs = answer.documents.orEmpty().map { it.copy(status = docDB.getDocumentStatus(it.documentGUID) ?: ReceptionDocumentStatus.Unknown) }
        update(patientId) { it.copy(status = answer.status, documents = docs, error = null) }
        docs
    } catch (e: IOException) {
        // Only the status and the error change here; documents and fileStatus keep their previous
        // values. Exceptions other than IOException reach the caller.
        update(patientId) { it.copy(status = ActionStatus.Error, error = e.message) }
        null
    }

    /** Reloads the status; a signed contract whose files are not all at hand gets them requested. */
    fun refresh(patientId: Int) {
        // A failed status request stops here, already recorded as Error.
        val docs = loadStatus(patientId) ?: return
        // An unsigned contract, including one still Sent after signed(), has its fileStatus
        // cleared and gets no files.
        if (_states.value[patientId]?.signed != true) return update(patientId) { it.copy(fileStatus = null) }
        // The files count as ready only if every document is Success in docDB and its file exists
        // on disk; an empty list passes. For example, with 2 documents and one file deleted,
        // updateContract downloads both again.
        if (docs.all { it.status == ReceptionDocumentStatus.Success && File(filesDir, it.documentGUID).exists() })
            update(patientId) { it.copy(fileStatus = ReceptionDocumentStatus.Success) }
        else updateContract(patientId)
    }

    /** Requests every contract file again; a document whose file fails gets the Error status. */
    fun updateContract(patientId: Int) {
        // Uses the documents already in the state and loads the status only when none are held, so
        // an empty list held there downloads nothing.
        val docs = _states.value[patientId]?.documents ?: loadStatus(patientId) ?: return
        // docDB shows Loading for every document before the first download starts.
        docs.forEach { docDB.setDocumentStatus(it.documentGUID, ReceptionDocumentStatus.Loading) }
        update(patientId) { s -> s.copy(fileStatus = ReceptionDocumentStatus.Loading, documents = docs.map { it.copy(status = ReceptionDocumentStatus.Loading) }) }
        // Files are downloaded one after another; a failed file is marked Error and the loop goes
        // on.
        val loaded = docs.map { doc ->
            val status = try {
                val bytes = Api.bytes(context, Api.path("document/file", "guid" to doc.documentGUID))
                // Overwrites an existing file with the same GUID.
                File(filesDir, doc.documentGUID).writeBytes(bytes)
                ReceptionDocumentStatus.Success
            } catch (e: IOException) {
                ReceptionDocumentStatus.Error
            }
            docDB.setDocumentStatus(doc.documentGUID, status)
            doc.copy(status = status)
        }
        // A single Error makes the whole fileStatus Error; an empty list gives Success.
        val fileStatus = if (loaded.all { it.status == ReceptionDocumentStatus.Success }) ReceptionDocumentStatus.Success else ReceptionDocumentStatus.Error
        update(patientId) { it.copy(fileStatus = fileStatus, documents = loaded) }
    }

    /** After the signing code was accepted: waiting until the server reports the contract signed. */
    fun signed(patientId: Int) {
        // The refresh below then replaces Sent with the server's status; if that is already
        // Success, the files are fetched in this same call.
        update(patientId) { it.copy(status = ActionStatus.Sent, fileStatus = null, error = null) }
        refresh(patientId)
    }

    companion object {
        /**
         * getInstance hands out the instance that PerApplication keeps for the context.
         */
        private val instances = PerApplication(::ContractRepository)

        @JvmStatic
        fun getInstance(context: Context): ContractRepository = instances.get(context)
    }
}
