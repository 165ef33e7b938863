/*
 * Layout building blocks for screens: a padded full-size page column, a header row with an H1
 * title and trailing actions, pager dots, a divider, a segmented radio group and primary-tinted
 * icon buttons. Colours and sizes are read from app resources during composition, so they follow
 * the resource values rather than fixed numbers, apart from the few dp values written here.
 * PageHeader is Header plus TextH1 from the text helpers.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * fillMaxSize comes before padding, so the column fills the parent while its content sits inside
 * default_padding on every side.
 */
@Composable
fun Page(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.fillMaxSize().padding(dimensionResource(R.dimen.default_padding)), content = content)

/**
 * SpaceBetween pushes the first and last children to the row's ends. When a child has weight, as
 * PageHeader's title does, there is no spare width left to spread.
 */
@Composable
fun Header(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )

/**
 * Defaults are 15 dp at the sides and 10 dp at top and bottom. Callers can override a single side
 * by name, for example PageHeaderDefaultPaddings(top = 0.dp).
 */
fun PageHeaderDefaultPaddings(start: Dp = 15.dp, top: Dp = 10.dp, end: Dp = 15.dp, bottom: Dp = 10.dp) =
    PaddingValues(start, top, end, bottom)

/** A page title with the caller's actions at the end of the row. */
@Composable
fun PageHeader(
    title: String,
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PageHeaderDefaultPaddings(),
    content: @Composable RowScope.() -> Unit = {},
) = Header(modifier.padding(paddings)) {
    // weight(1f) gives the title all width left after the actions are measured, so a long title
    // wraps instead of pushing the actions off the row.
    TextH1(title, Modifier.weight(1f))
    content()
}

/** One dot a page; the current page's dot is in the primary colour. */
@Composable
fun PagerIndication(pagerState: PagerState, modifier: Modifier = Modifier) =
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One dot per page from pageCount. Reading currentPage here recomposes the row when the
        // pager's current page changes.
        repeat(pagerState.pageCount) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(colorResource(if (it == pagerState.currentPage) R.color.colorPrimary else R.color.colorLine))
            )
        }
    }

/**
 * Uses colorLine, the same colour as the inactive pager dots and idle TextEdit borders.
 */
@Composable
fun Divider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier, color = colorResource(R.color.colorLine))

/** Segmented options labelled by string ids; selected and onSelected speak in those ids. */
@Composable
fun RadioButtonGroup(
    itemsResources: List<Int>,
    modifier: Modifier = Modifier,
    selected: Int,
    onSelected: (Int) -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(12.dp, 6.dp),
) {
    // Clipping before the border gives the selected segment's fill the same rounded corners that
    // the border is drawn with.
    val shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))
    Row(modifier.clip(shape).border(1.dp, colorResource(R.color.colorPrimary), shape)) {
        // Each id is both the label's string resource and the value passed to onSelected and
        // compared with selected. Two equal ids would show as two segments selected together.
        itemsResources.forEach { id ->
            val isSelected = id == selected
            // selectable with Role.RadioButton gives each segment radio semantics for
            // accessibility and tests. Tapping the segment that is already selected still calls
            // onSelected with its id.
            Box(
                Modifier
                    .fillMaxHeight()
                    .background(colorResource(if (isSelected) R.color.colorPrimary else R.color.colorWhite))
                    .selectable(isSelected, role = Role.RadioButton) { onSelected(id) }
                    .padding(contentPadding),
                contentAlignment = Alignment.Center
            ) {
                // The text colour inverts with the fill: white on primary when selected, black
                // text on white otherwise.
                Text(stringResource(id), color = colorResource(if (isSelected) R.color.colorWhite else R.color.colorBlackText))
            }
        }
    }
}

/**
 * Two overloads, one for vector icons and one for painter icons. Both pass a null
 * contentDescription, so the button gets no spoken label from its icon.
 */
@Composable
fun ToolButton(onClick: () -> Unit, imageVector: ImageVector, modifier: Modifier = Modifier) =
    IconButton(onClick, modifier) { Icon(imageVector, null, tint = colorResource(R.color.colorPrimary)) }

@Composable
fun ToolButton(onClick: () -> Unit, painter: Painter, modifier: Modifier = Modifier) =
    IconButton(onClick, modifier) { Icon(painter, null, tint = colorResource(R.color.colorPrimary)) }
