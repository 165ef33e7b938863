/*
 * Shows a modal bottom sheet that lists reception documents and lets the user pick one, refresh
 * the list or save them all. The docs argument drives three states: null shows a loading
 * indicator, an empty list shows a not-found message, and a non-empty list shows clickable rows.
 * Picking a row or pressing refresh first animates the sheet closed, then calls onDismiss and then
 * the matching callback. Save-all dismisses at once, without the hide animation. Each bottom
 * button appears only when its callback is supplied, and isSaving changes the save button's label
 * and icon and disables it.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonScaleable
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * A null docs list means loading is still in progress and an empty list means nothing was found,
 * so callers must keep these two cases apart. Passing null for onUpdateDocuments or onSaveAll
 * removes that button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectDocumentDialog(
    docs: List<ReceptionDocumentEntity>?,
    onDismiss: () -> Unit,
    onSelect: (doc: ReceptionDocumentEntity) -> Unit,
    onUpdateDocuments: (() -> Unit)? = null,
    onSaveAll: ((List<ReceptionDocumentEntity>) -> Unit)? = null,
    isSaving: Boolean = false
) {
    // The click handlers need this scope because sheetState.hide() is a suspend function.
    // invokeOnCompletion runs its block once that coroutine finishes, whether normally or by
    // cancellation.
    val scope = rememberCoroutineScope()
    // With partial expansion skipped, the sheet opens fully and hide() takes it straight to
    // hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite)
    ) {

        TextH3(
            text = "Просмотр документов",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(dimensionResource(R.dimen.default_padding)))
        
        // An empty list fails this check and goes to the else branch, which shows the not-found
        // text rather than an empty list area.
        if (docs!=null && docs.isNotEmpty()) {
            // The minimum height keeps the sheet from collapsing to a sliver when only one or two
            // documents are listed.
            LazyColumn(modifier = Modifier
                .heightIn(min = 250.dp)
                .padding(horizontal = 15.dp))
            {
                items(docs) { doc ->
                    Row(
                        modifier = Modifier
                            .padding(vertical = 8.dp)
                            .fillMaxWidth()
                            .clickable {
                                // Close the sheet first, then report the chosen document
                                scope.launch { sheetState.hide() }.invokeOnCompletion {
                                    // onDismiss runs before onSelect, so the caller clears the
                                    // dialog before it handles the chosen document.
                                    onDismiss()
                                    onSelect(doc)
                                }
                            },
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The suffix test is case-sensitive and needs no dot, so "scan.pdf" gets
                        // the PDF icon while "scan.PDF" gets the list icon.
                        val res = if (doc.fileName.endsWith("pdf")) R.drawable.ic_pdf else R.drawable.ic_list
                        Image(painter = painterResource(res),
                            contentDescription = null,
                            modifier = Modifier.width(32.dp)
                        )
                        Column {
                            PrimaryText(doc.title)
                            // A row in the Error state still has its click handler, so it can be
                            // selected; the warning only adds text beneath the title.
                            if (doc.status == ReceptionDocumentStatus.Error) {
                                Text(
                                    text = "Не удалось загрузить файл. Попробуйте обновить данные.",
                                    color = colorResource(R.color.colorWarning),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            } 
        } else {
            Column (
                modifier = Modifier.fillMaxWidth().padding(top=24.dp, bottom=10.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                horizontalAlignment = Alignment.CenterHorizontally
            ){   
                // This branch is reached only when docs is null or empty, so null means loading
                // and an empty list means no documents.
                if(docs==null){
                    LoadingIndicator(modifier = Modifier.width(40.dp))
                    SecondaryText("Загрузка данных")
                } else {
                    PrimaryTextError("Документы не найдены")
                }
            }
            
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ){

            if(onUpdateDocuments!= null) {
                // The fill flag is true only when the save button is also shown, so the two
                // buttons split the row evenly. When it stands alone, the button keeps its weight
                // but is not forced to fill its share.
                PrimaryButtonScaleable(text = "Обновить", modifier = Modifier.weight(1f, onSaveAll != null)) {
                    scope.launch { sheetState.hide() }.invokeOnCompletion { 
                        onDismiss()
                        onUpdateDocuments()
                    }
                }

                // This adds a gap only when both buttons are present.
                if(onSaveAll != null) Spacer(modifier = Modifier.width(15.dp))
            }

            if (onSaveAll!= null) {
                val text = if (isSaving) "Сохранение ..." else "Сохранить все"
                // enabled is false whenever docs is null or empty, or a save is running. The
                // docs!! in the click handler relies on this.
                PrimaryButtonScaleable(text = text, modifier = Modifier.weight(1f, onUpdateDocuments != null), enabled = !(docs==null || docs.isEmpty() || isSaving),
                    icon = {
                        if(isSaving){
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Gray, strokeWidth = 3.dp, trackColor = Color.Transparent)
                        } else {
                            Icon(painter = painterResource(R.drawable.ic_download), contentDescription = null)
                        }
                    }
                ) {
                    // Unlike the row and refresh handlers, this closes the dialog directly, with
                    // no hide animation, and then passes the whole list on.
                    onDismiss()
                    onSaveAll(docs!!)
                }
            }
        }

        // Devices above Android Q (API 29) get 15.dp of bottom space, and API 29 and lower get
        // 40.dp.
        Spacer(modifier = Modifier.height(if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))
        // An empty spacer with navigationBarsPadding takes on the height of the navigation bar
        // inset, so the buttons stay clear of the system bar.
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}
