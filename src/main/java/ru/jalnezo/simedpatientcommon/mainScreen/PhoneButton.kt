/*
 * Draws the phone icon tinted with the primary color and labelled with comm_phone for
 * accessibility; it handles no clicks itself.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R

@Composable
fun getPhoneButton() =
    Icon(Icons.Default.Phone, stringResource(R.string.comm_phone), tint = colorResource(R.color.colorPrimary))
