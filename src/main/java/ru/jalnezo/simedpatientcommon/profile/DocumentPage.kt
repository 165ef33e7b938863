/*
 * Shows one document through the activity-scoped DocumentViewModel. When the page opens for a
 * documentGUID it asks the model to open that document for the user, and it resets the model when
 * the page leaves. While the page is shown, every later change of ContractRepository's states
 * makes the model reload the document, so a file that finishes downloading appears without
 * reopening the page. The body shows the error first, then the loading indicator, then the file
 * with a save button; with none of these, nothing is shown under the header.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.drop
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ContractRepository
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.ToolButton

/** One document of the user: waits for its file, then offers to save it to Downloads and open it. */
@Composable
fun DocumentPage(doc: ReceptionDocumentEntity, userId: Int, onBack: () -> Unit) {
    // The cast throws if the host is not a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    // Scoped to the activity, so this model is shared with any other viewModel(activity) call of
    // the same class.
    val model: DocumentViewModel = viewModel(activity)
    val file by model.getFile().collectAsState()
    val isLoading by model.isLoading().collectAsState()
    val error by model.getError().collectAsState()
    val isSaving by model.isSaving().collectAsState()

    // Keyed on the GUID: a different document resets the model and opens the new one.
    DisposableEffect(doc.documentGUID) {
        model.openDocument(doc, userId)
        onDispose { model.reset() }
    }
    // A finished download of the contract files changes the repository's state: look again.
    LaunchedEffect(Unit) {
        // drop(1) skips the value a StateFlow delivers right away, so only later changes cause a
        // reload.
        ContractRepository.getInstance(activity).states.drop(1).collect { model.reloadCurrentDocument() }
    }
    // The system back press does the same as the header's back button.
    BackHandler(onBack = onBack)

    Page {
        PageHeader(doc.title) { ToolButton(onBack, Icons.AutoMirrored.Filled.ArrowBack) }
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(15.dp), Alignment.CenterHorizontally) {
            // Order matters: an error hides the loading indicator and the file, and loading hides
            // the file.
            when {
                // error is a delegated property and can't be smart-cast, so !! is needed even
                // after the null check.
                error != null -> PrimaryTextError(error!!)
                isLoading -> {
                    LoadingIndicator(Modifier.size(40.dp))
                    SecondaryText("Загрузка документа")
                }
                file != null -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.ic_pdf), null, Modifier.width(32.dp))
                        PrimaryText(doc.fileName)
                    }
                    // The button shows progress while isSaving is true; saving gets the activity
                    // to work with.
                    PrimaryButton("Сохранить", isLoading = isSaving) { model.saveCurrentFile(activity) }
                }
            }
        }
    }
}
