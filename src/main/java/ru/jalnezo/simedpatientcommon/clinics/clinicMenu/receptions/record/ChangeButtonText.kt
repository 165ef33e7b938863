/*
 * Supplies ready-made content for any Row-receiver slot, such as a Material button's content,
 * showing a fixed edit label.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import ru.jalnezo.simedpatientcommon.R

/**
 * The color comes from the colorPrimary resource rather than MaterialTheme, and the weight is set
 * to Normal explicitly.
 */
internal val changeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить", color = colorResource(R.color.colorPrimary), fontWeight = FontWeight.Normal)
}
