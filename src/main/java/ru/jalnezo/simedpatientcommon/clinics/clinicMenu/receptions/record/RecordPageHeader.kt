/*
 * A booking step's header: an optional back arrow, then the step number in a colorPrimary circle,
 * then the title, which takes the rest of the row.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.ToolButton

/** Icons of the service kinds by kind id; kinds without one get no button on home. */
val serviceKindIcons: Map<Int, Int> = mapOf(
    1 to R.drawable.ic_kind_doctor,
    2 to R.drawable.ic_kind_diagnostics,
    3 to R.drawable.ic_kind_analyses,
)

/** A booking step's header: back arrow, step number in a circle, title. */
@Composable
fun RecordPageHeader(
    index: Int,
    title: String,
    modifier: Modifier = Modifier,
    showBack: Boolean = true,
    goBack: () -> Unit = {}
) = Row(
    modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 5.dp),
    Arrangement.spacedBy(10.dp),
    Alignment.CenterVertically
) {
    // With showBack false there is no arrow, and goBack is never called.
    if (showBack) ToolButton(goBack, Icons.AutoMirrored.Filled.ArrowBack)
    Box(
        Modifier.padding(start = if (showBack) 0.dp else 10.dp).size(28.dp).clip(CircleShape)
            .background(colorResource(R.color.colorPrimary)),
        Alignment.Center
    ) {
        // The index is shown as given, such as currentPageIndex 1 for the first step.
        Text("$index", color = colorResource(R.color.colorWhite), fontWeight = FontWeight.Bold)
    }
    // Weight 1 gives the title all remaining width after the arrow and circle.
    TextH3(title, Modifier.weight(1f))
}
