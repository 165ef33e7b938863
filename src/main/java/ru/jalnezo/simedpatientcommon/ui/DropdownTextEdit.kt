/*
 * Draws a read-only text field that anchors an exposed dropdown menu. It shows the current value,
 * an optional placeholder and a trailing arrow whose direction follows expanded, and the value can
 * change only through the caller.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The function extends ExposedDropdownMenuBoxScope because menuAnchor is only available in that
 * scope, where it positions the menu relative to this field.
 */
@ExperimentalMaterial3Api
@Composable
fun ExposedDropdownMenuBoxScope.DropdownTextEdit(
    value: String,
    placeholder: String?,
    expanded: Boolean,
) {
    // onValueChange discards keystrokes, so the shown text is always exactly value.
    TextEdit(
        value = value,
        placeholder = placeholder?.let {
            // A null placeholder produces no placeholder slot rather than empty text.
            @Composable {
                PlaceholderText(it)
            }
        },
        onValueChange = {
            // Read-only: the value is chosen from the dropdown menu
        },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
        } ,
        singleLine = true,
        contentPadding = PaddingValues(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        color = Color.Transparent,
    )
}
