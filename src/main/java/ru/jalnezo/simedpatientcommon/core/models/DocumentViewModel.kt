/*
 * Tracks one reception document for display and copies stored document files into the public
 * Downloads folder. Each document is kept in the app's files directory under its GUID, and its
 * download status is read from ReceptionRecordDocumentsDBHelper. openDocument and
 * reloadCurrentDocument turn that file and status into the file, loading and error flows that a
 * screen observes. The save methods share the _isSaving flag, start their work in getScope(), and
 * all go through _saveFile. Call reset() before reopening the same document, because openDocument
 * ignores a GUID it already holds.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper

class DocumentViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "DocumentViewModel"
    /**
     * Base directory for downloaded documents. Each file in it is named by its document GUID.
     */
    private val filesDir = File(ApplicationDataManager.getInstance(application).getFilesDir())

    private val _file = MutableStateFlow<File?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    /**
     * True while a save runs. saveFile, saveCurrentFile and saveAllDocuments set it, and their
     * completion paths clear it. A saveFile or saveCurrentFile call made during a save only shows
     * a wait message.
     */
    private val _isSaving = MutableStateFlow(false)

    private var docDB = ReceptionRecordDocumentsDBHelper(getDb())

    companion object {
        const val DOCUMENT_FILE_MISSING = "ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"
    }

    fun openDocument(doc: ReceptionDocumentEntity, userId: Int) {
        // Opening the document that is already held does nothing, so its file, loading and error
        // state stay as they are. reset() clears the held document so it can be loaded again.
        if(doc.documentGUID == _currentDoc?.documentGUID){
            return
        }

        _currentDoc = doc

        // An Unknown status is reported as an error at once, with loading cleared, rather than
        // waiting for a file to appear.
        if(getCurrentDocStatus() == ReceptionDocumentStatus.Unknown){
            _isLoading.value = false
            _error.value = "Невозможно загрузить файл. Попробуйте обновить данные."
        }
        else{
            reloadCurrentDocument()
        }
    }

    fun reloadCurrentDocument() {
        if(_currentDoc != null){
            val file = File(filesDir, _currentDoc!!.documentGUID)

            // A file on disk takes priority over the stored status. If the file exists, it is
            // published and any earlier error is cleared.
            if (file.exists()) {
                _file.value = file
                _isLoading.value = false
                _error.value = null

            } else if (getCurrentDocStatus() == ReceptionDocumentStatus.Error) {
                _isLoading.value = false
                _error.value = "Не удалось загрузить документ. Попробуйте запросить его повторно."
            } else {
                // Otherwise the download is treated as still running. Nothing here polls, so the
                // caller must call this method again to leave the loading state.
                _isLoading.value = true
            }
        }
    }

    fun reset() {
        _file.value = null
        _error.value = null
        _isSaving.value = false
        _isLoading.value = false
        _currentDoc = null
    }

    /**
     * The document shown on screen. openDocument sets it, reset clears it, and
     * reloadCurrentDocument and saveCurrentFile read it.
     */
    private var _currentDoc: ReceptionDocumentEntity? = null
    fun getCurrentDocId(): String?{
        return _currentDoc?.documentGUID
    }

    private fun getCurrentDocStatus(): ReceptionDocumentStatus?{
        // Null when no document is held. Otherwise it is the status stored for the held document's
        // GUID.
        return _currentDoc?.let { docDB.getDocumentStatus(it.documentGUID) }
    }

    fun saveFile(doc: ReceptionDocumentEntity, userId: Int, context: Activity) {
        val status = docDB.getDocumentStatus(doc.documentGUID)

        // The status is read from the database for the passed document, not for _currentDoc, so
        // this works for any document in a list.
        if(_isSaving.value || status == ReceptionDocumentStatus.Loading) {
            context.runOnUiThread { Toast.makeText(context, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show() }
            return
        }

        if(status != ReceptionDocumentStatus.Success){
            context.runOnUiThread { Toast.makeText(context, "Невозможно загрузить документ. Попробуйте запросить его заново.", Toast.LENGTH_LONG).show() }
            return
        }

        // Set before the coroutine starts, so a call that arrives before the coroutine runs is
        // already rejected.
        _isSaving.value = true

        getScope().launch {
            try {
                val file = File(filesDir, doc.documentGUID)

                // The callback clears _isSaving. _saveFile invokes it from the save listener, or
                // directly when the permission check fails or an exception is caught.
                _saveFile(file, doc.fileName, context, openOnCompletion = false, showErrors = true) {
                    _isSaving.value = false
                }
            } catch (e: Exception) {
                context.runOnUiThread { Toast.makeText(context, "Не удалось загрузить файл: " + e.message, Toast.LENGTH_LONG).show() }
                _isSaving.value = false
            }
        }
    }

    fun saveCurrentFile(context: Activity) {
        if(_isSaving.value) {
            context.runOnUiThread { Toast.makeText(context, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show() }
            return
        }

        // Unlike saveFile, this skips the database status check and opens the saved file
        // afterwards. With no current document, nothing happens and _isSaving is left unchanged.
        _currentDoc?.let { currentDoc ->
            _isSaving.value = true

            getScope().launch {
                val file = File(filesDir, currentDoc.documentGUID)

                _saveFile(file, currentDoc.fileName, context, true, true){
                    _isSaving.value = false
                }
            }
        }
    }

    /**
     * Copies tmp into Downloads as filename and reports the outcome through a listener. It returns
     * false when the save could not start. On API 29 and later, the result is whether FileHelper
     * returned a file. Below that, any call to writeFile returns true, so the outcome of the write
     * itself reaches only the listener.
     */
    private fun _saveFile(
        tmp: File,
        filename: String,
        context: Activity,
        openOnCompletion: Boolean,
        showErrors: Boolean,
        callback: (() -> Unit)? = null): Boolean {

        // With showErrors false, every message is suppressed, including the success one.
        // saveDocuments relies on this to report once for the whole batch.
        val makeToast: (String) -> Unit = { msg ->
            if (showErrors) {
                context.runOnUiThread {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }

        val onSaveListener: (uri: Uri?) -> Unit = { uri ->
            callback?.invoke()

            makeToast(if (uri == null) {
                "Не удалось загрузить файл"
            } else {
                "Файл сохранён в папку \"Загрузки\""
            })

            if (openOnCompletion && uri != null) {
                try {
                    val openIntent = Intent(Intent.ACTION_VIEW)

                    // From API 24, the viewer gets a content URI for the private copy tmp through
                    // the app's FileProvider, with a read grant, rather than the saved Downloads
                    // URI. Older versions pass the saved URI directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val contentUri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            tmp
                        )

                        openIntent.setDataAndType(contentUri, "application/pdf")
                        openIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    } else {
                        openIntent.setDataAndType(uri, "application/pdf")
                        openIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    }

                    context.startActivity(Intent.createChooser(openIntent, "Открыть файл"))
                } catch (ex: ActivityNotFoundException) {
                    makeToast("Не установлено приложение для просмотра PDF файлов")
                } catch (ex: Exception) {
                    makeToast("Не удалось открыть файл")
                }
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val file = FileHelper.saveBytesInDownloadFolder(
                    getApplication<Application>(),
                    tmp.readBytes(),
                    "application/pdf",
                    filename,
                    onSaveListener
                )

                return file != null
            } else if (FileHelper.checkPermissions(context)) {
                val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

                FileHelper.writeFile(folder, tmp.readBytes(), filename, { newTmpFile ->
                    onSaveListener(if (newTmpFile != null) Uri.fromFile(newTmpFile) else null)
                }, false)

                return true
            }
        } catch (ex: Exception) {
            makeToast("Не удалось загрузить файл")
        }

        // Reached when the permission check fails or an exception is caught.
        callback?.invoke()
        return false
    }

    /**
     * Saves documents in order and stops at the first one that is not downloaded or fails to save.
     * A return inside the inline forEach exits the whole method, so the closing all-saved message
     * appears only when every document succeeded. Example: with three documents where the second
     * has status Loading, the first is saved, one error message is shown, and the third is never
     * tried.
     */
    private fun saveDocuments(docs: List<ReceptionDocumentEntity>, makeToast: (text: String) -> Unit, context: Activity) {
        docs.forEach { document ->
            val status = docDB.getDocumentStatus(document.documentGUID)

            if(status != ReceptionDocumentStatus.Success){
                makeToast("Невозможно загрузить документ. Попробуйте запросить его заново.")
                return
            }
            else{
                try {
                    val file = File(filesDir, document.documentGUID)

                    _saveFile(file, document.fileName, context, openOnCompletion = false, showErrors = false).let {
                        if(!it){
                            makeToast("Невозможно сохранить файл ${document.fileName}.")
                            return
                        }
                    }
                } catch (e: Exception) {
                    makeToast("Не удалось загрузить файл ${document.fileName}: ${e.message}.")
                    return
                }
            }
        }

        makeToast("Все файлы сохранены в папку \"Загрузки\"")
    }

    fun saveAllDocuments(docs: List<ReceptionDocumentEntity>, userId: Int, context: Activity) {
        val makeToast: (String) -> Unit = { msg ->
            context.runOnUiThread {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }

        _isSaving.value = true

        getScope().launch {
            saveDocuments(docs, makeToast, context)
        }.invokeOnCompletion {
            _isSaving.value = false
        }
    }

    /**
     * Read-only views of the state flows, for observers.
     */
    fun getError(): StateFlow<String?> = _error.asStateFlow()
    fun getFile(): StateFlow<File?> = _file.asStateFlow()
    fun isLoading(): StateFlow<Boolean> = _isLoading.asStateFlow()
    fun isSaving(): StateFlow<Boolean> = _isSaving.asStateFlow()
}
