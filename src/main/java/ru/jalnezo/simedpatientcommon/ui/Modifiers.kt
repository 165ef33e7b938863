/*
 * Modifier helpers: a white dropdown background, an animated shimmer placeholder, and a pointer
 * reader that reports press, release and tap as separate events. The shimmer keeps its measured
 * size in composition state and slides a gradient band across it on an endless linear animation.
 * The gesture reader handles one gesture per pass of awaitEachGesture. It always pairs onPress
 * with onRelease, even on cancellation, and only then decides whether the gesture counts as a tap.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CancellationException
import ru.jalnezo.simedpatientcommon.R

/** White background for an ExposedDropdownMenu, matching its white items. */
fun Modifier.cropDropdown() = background(Color.White)

/** A placeholder background with a light band sweeping across it. */
fun Modifier.shimmerEffect() = composed {
    // Starts at zero, which makes the animation range zero, until onSizeChanged stores the
    // laid-out size. The state change recomposes with the real width.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Sweeps x from minus two to plus two widths every 1200 ms. For a 100 px box, x runs from -200
    // to 200, and the band spans x to x+100. The band is only over the box while x is between -100
    // and 100, so half of each cycle shows no band, which gives a pause between sweeps.
    val x by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -2f * size.width,
        targetValue = 2f * size.width,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "shimmer"
    )
    val base = colorResource(R.color.colorBackgroundGray)
    // The gradient runs diagonally from (x, 0) to (x + width, height), with the light colour at
    // its midpoint and the base grey at both ends.
    background(
        Brush.linearGradient(
            listOf(base, colorResource(R.color.colorWhite), base),
            start = Offset(x, 0f),
            end = Offset(x + size.width, size.height.toFloat())
        )
    ).onSizeChanged { size = it }
}

/**
 * onPress when a finger goes down, onRelease when the last one goes up or the gesture is cancelled,
 * onTap after a short press that did not move past the touch slop and that nothing inside consumed.
 */
suspend fun PointerInputScope.detectPressGestures(
    onTap: (Offset) -> Unit = {},
    onPress: (Offset) -> Unit = {},
    onRelease: (Offset) -> Unit = {},
) = awaitEachGesture {
    // requireUnconsumed = false lets a gesture start even when a child already consumed the down.
    // That way onPress and onRelease still fire over clickable children; only onTap looks at
    // consumption.
    val down = awaitFirstDown(requireUnconsumed = false)
    onPress(down.position)
    var last = down
    var moved = false
    try {
        do {
            val event = awaitPointerEvent()
            // Tracks the finger that went down first; if it is absent from this event, the first
            // change in the event is used instead.
            last = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
            // Once past the touch slop, the gesture stays moved even if the finger comes back to
            // where it started.
            if ((last.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
        } while (event.changes.any { it.pressed })
    } catch (e: CancellationException) {
        // Cancellation, such as the pointerInput restarting or leaving composition, still reports
        // a release so a pressed look is undone. Rethrowing lets the coroutine cancel as normal.
        onRelease(last.position)
        throw e
    }
    onRelease(last.position)
    // A tap needs all three: no movement past the slop, the last change not consumed (for example,
    // by a link handler inside), and lifting before the long-press timeout. A hold longer than the
    // timeout yields only press and release.
    if (!moved && !last.isConsumed && last.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis)
        onTap(last.position)
}
