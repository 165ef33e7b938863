/*
 * Draws a full-width rounded gray row with an info icon, a prompt to give the identity document
 * and a close button. A tap on the row calls onEdit, and a tap on the cross calls onHide. The
 * banner keeps no state of its own, so whether it is shown is up to the caller.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

/** Asks for the missing identity document: a tap opens its editing, the cross hides the banner. */
@Composable
fun IdentityDocumentBanner(onEdit: () -> Unit, onHide: () -> Unit) {
    val shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))
    // clip comes before clickable, so the click ripple stays inside the rounded corners; there is
    // no end padding because the IconButton at the end brings its own touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colorResource(R.color.colorBackgroundGray), shape)
            .clickable(onClick = onEdit)
            .padding(start = 15.dp, top = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative, so it has no content description.
        Icon(
            painterResource(R.drawable.ic_baseline_info_24), null, Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )
        // weight(1f) takes the free width, which keeps the close button at the end of the row.
        PrimaryText("Укажите документ, удостоверяющий личность", Modifier.weight(1f))
        // The IconButton takes its own clicks, so a tap on the cross calls only onHide and never
        // onEdit.
        IconButton(onClick = onHide) {
            Icon(Icons.Default.Close, "Скрыть", tint = colorResource(R.color.colorTextSecondary))
        }
    }
}
