/*
 * Supplies a Row-receiver composable lambda that renders a fixed heading for booking an
 * appointment.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The text's size and weight come entirely from the current MaterialTheme's titleLarge style.
 */
internal val recordTitle: @Composable RowScope.() -> Unit = {
    Text(text = "Запись на прием", style = MaterialTheme.typography.titleLarge)
}
