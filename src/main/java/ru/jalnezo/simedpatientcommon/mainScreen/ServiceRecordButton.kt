/*
 * Shows the row of service record buttons on the main screen. ServiceRecordButtons reads the
 * service kinds and a loading flag from a ReceptionRecordViewModel scoped to the hosting activity,
 * and asks it to load the kinds once. While loading, it draws three shimmer placeholders. Once
 * loaded, it pairs each kind id with a label and an icon, skips kinds missing either, and renders
 * one private ServiceRecordButton per kind. A click stores the chosen kind in that shared view
 * model before navigateToRecord is called.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceKindIcons
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Single-line labels keyed by ServiceKind id, used when the row holds at most two kinds.
 */
private val ServiceKindNamesLong = mapOf(
    1 to "Запись к врачу",
    2 to "Запись на диагностику",
    3 to "Запись на анализы",
)

/**
 * Labels for the same ids with line breaks, used when more than two kinds share the row and each
 * button is narrower.
 */
private val ServiceKindNamesShort = mapOf(
    1 to "Запись\nк врачу",
    2 to "Запись на\nдиагностику",
    3 to "Запись на\nанализы",
)

/**
 * Draws one button with an optional icon above centered text, in either a filled or a bordered
 * style.
 */
@Composable
private fun ServiceRecordButton(
    text: String,
    icon: Int?,
    modifier: Modifier = Modifier,
    isBordered: Boolean? = null,
    onClick: () -> Unit
) {
    val defaultColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorSecondary),
        contentColor = colorResource(R.color.colorWhite)
    )
    val context = LocalContext.current
    // A non-null isBordered wins. Otherwise the border is on only when the string resource
    // bordered_primary_button equals "1". remember has no key, so this is computed once for the
    // first composition of the button.
    val bordered = remember { isBordered ?: (context.getString(R.string.bordered_primary_button) == "1") }
    val border = if (bordered) BorderStroke(2.dp, defaultColors.containerColor) else null
    val elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 3.dp)
    val contentPadding = PaddingValues(horizontal = 5.dp, vertical = 7.5.dp)
    val shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
    // The bordered style swaps the default colors, giving a white container and secondary-colored
    // content, with the border in the secondary color.
    val colors = if (bordered) defaultColors.copy(
        containerColor = defaultColors.contentColor,
        contentColor = defaultColors.containerColor
    ) else defaultColors
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = colors,
        elevation = elevation,
        border = border,
        contentPadding = contentPadding
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (icon != null) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    tint = if (bordered) defaultColors.containerColor else defaultColors.contentColor
                )
            }
            // The spacer is added even when there is no icon.
            Spacer(Modifier.height(5.dp))
            Text(text = text, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun ServiceRecordButtons(
    navigateToRecord: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The cast requires the composition to be hosted directly by a ComponentActivity; any other
    // context throws ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    // Using the activity as owner gives every caller that does the same one shared instance, so
    // the kind set on click stays visible after navigation.
    val viewModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val serviceKinds by viewModel.serviceKinds.collectAsState()
    val isLoading by viewModel.isServiceKindsLoading.collectAsState()

    // Recomputed only when the serviceKinds list changes.
    val buttons = remember(serviceKinds) {
        serviceKinds.mapNotNull { sk ->
            val name = if (serviceKinds.size > 2) ServiceKindNamesShort[sk.id] else ServiceKindNamesLong[sk.id]
            val icon = serviceKindIcons[sk.id]
            // A kind whose id has no label or no icon, such as id 4, gets no button.
            if (name != null && icon != null) Triple(name, icon, sk) else null
        }
    }

    // The Unit key makes the load run once when this enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.getServiceKinds()
    }

    // If loading has finished and the list is empty, nothing is drawn at all.
    if (isLoading || serviceKinds.isNotEmpty()) {
        if (isLoading) { // Загрузка
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Three placeholders are shown regardless of how many buttons will follow, and
                // each one receives the caller's modifier.
                repeat(3) {
                    Box(
                        modifier = modifier
                            .height(100.dp)
                            .fillMaxWidth()
                            .weight(1f)
                            .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                            .shimmerEffect()
                    )
                }
            }
        } else {
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) splits the row width evenly among the buttons that passed the filter.
                buttons.forEach { (name, icon, sk) ->
                    ServiceRecordButton(
                        text = name,
                        icon = icon,
                        modifier = Modifier.weight(1f),
                        isBordered = false,
                        onClick = {
                            viewModel.setServiceKind(sk)
                            navigateToRecord()
                        }
                    )
                }
            }
        }
    }
}
