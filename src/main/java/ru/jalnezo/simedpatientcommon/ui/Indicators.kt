/*
 * Compose progress spinners in three sizes. LoadingIndicator is a 24 dp spinner in the primary
 * colour. FullScreenLoadingIndicator centres a 40 dp LoadingIndicator over the whole parent.
 * ButtonLoadingIndicator is an 18 dp spinner in the current content colour.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * A caller's modifier replaces the whole default, including its 24 dp size, so a caller passing a
 * modifier sets the size itself.
 */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier.size(24.dp)) =
    CircularProgressIndicator(modifier, color = colorResource(R.color.colorPrimary), strokeWidth = 3.dp)

/** A spinner centred over the whole parent, on a dimmed background when dimmed is true. */
@Composable
fun FullScreenLoadingIndicator(dimmed: Boolean) =
    Box(
        Modifier
            .fillMaxSize()
            .background(if (dimmed) Color.Black.copy(alpha = 0.3f) else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        LoadingIndicator(Modifier.size(40.dp))
    }

/**
 * Takes LocalContentColor, so the spinner matches the colour of the button content it sits in; it
 * is thinner and smaller than LoadingIndicator.
 */
@Composable
fun ButtonLoadingIndicator() =
    CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
