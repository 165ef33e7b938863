/*
 * Shows a promotion's items as timed full-screen pages, each with an optional image, header and
 * text, under one progress segment per item. A page's bar fills over pageDurationMs and then moves
 * to the next page. Taps on the side thirds, on the text or on a segment change the page. Holding
 * a press pauses the timer. Images are preloaded one by one when the screen opens, and on the last
 * page a record button can appear when the promotion allows it. Page, progress, the current bitmap
 * and the pause flag are shared state: the timer effect, the gestures and the layout all read and
 * write them.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.detectPressGestures

@Composable
fun PromotionMultiPage(
    promotion: Promotion,
    pageDurationMs: Int = 5000,
    onClose: () -> Unit,
    onRecord: (Promotion) -> Unit
) {
    // Both view models are scoped to the hosting activity, so the composition's context must be a
    // ComponentActivity or the cast throws.
    val viewModel = viewModel<PromotionViewModel>(
        viewModelStoreOwner = LocalContext.current as ComponentActivity
    )
    val recordViewModel = viewModel<ReceptionRecordViewModel>(
        viewModelStoreOwner = LocalContext.current as ComponentActivity
    )

    val density = LocalDensity.current
    val config = LocalConfiguration.current
    // Screen width in pixels, used for taps that arrive through the text; at 360dp and density 3
    // it is 1080.
    val screenWidth = with(density) { config.screenWidthDp.dp.toPx() }.toInt()

    var page by remember { mutableIntStateOf(0) }
    var progress by remember { mutableFloatStateOf(0f) }
    val image = remember { mutableStateOf<ImageBitmap?>(null) }
    val showRecordButton = remember { mutableStateOf(false) }
    val stopProgress = remember { mutableStateOf(false) }
    // While the record view model reports a start in progress, the record button shows its loading
    // state.
    val isRecordStarting = recordViewModel.isRecordStarting.collectAsState().value

    // With no items there is nothing to index, since items[0] below would throw, so the screen
    // closes at once and draws nothing.
    if (promotion.items.isEmpty()) {
        onClose()
        return
    }

    // Right third of the screen goes forward, left third goes back
    val onTap = { offset: Offset, width: Int ->
        if (offset.x > width * 2 / 3) {
            // Integer thirds: with width 1080 a tap beyond x 720 goes forward, a tap below 360
            // goes back, and the middle does nothing.
            if (page + 1 < promotion.items.count()) {
                page++
                progress = 0f
            } else {
                // On the last page the first forward tap fills the bar and may show the record
                // button; a tap on an already full bar closes the screen.
                if (progress < 1f) {
                    progress = 1f
                    if (promotion.allowRecord) showRecordButton.value = true
                }
                else onClose()
            }
        } else if (offset.x < width / 3) {
            // Going back from the first page stays on page 0 but still restarts its bar.
            page = (page - 1).coerceAtLeast(0)
            progress = 0f
        }
        Unit
    }

    // Runs once when the screen enters composition and loads every image item in order, each load
    // suspending before the next. A loaded bitmap is shown only if its index matches the page
    // current at that moment; the others are expected to be served later by
    // getPromotionContentItem.
    LaunchedEffect(true) {
        for ((i, c) in promotion.items.withIndex()) {
            if (!c.hazImage) continue
            val img = viewModel.loadPromotionContentItem(c.itemId)
            if (i == page && img != null) {
                image.value = img
            }
        }
    }

    LaunchedEffect(page, image.value, stopProgress.value) {
        if (page < 0 || page > promotion.items.size) return@LaunchedEffect
        // A press sets stopProgress and cancels the effect. Release relaunches it, and because
        // progress is not reset the bar continues from where it stopped.
        if (stopProgress.value) return@LaunchedEffect
        // While a page's image is loading the bar does not move; the effect waits for the preload
        // to set image.value, which relaunches it. A page without an image runs at once.
        image.value = viewModel.getPromotionContentItem(promotion.items[page].itemId)
        if (promotion.items[page].hazImage && image.value == null) return@LaunchedEffect

        // Each 30 ms tick adds 30 / pageDurationMs: at 5000 ms that is 0.006, about 167 ticks per
        // page. The clamp makes the last tick land exactly on 1.
        if (progress < 1f) {
            do {
                delay(30)
                progress += 30f / pageDurationMs
                progress = progress.coerceAtMost(1f)
            } while (progress < 1f)
        }

        // Finishing the last page never closes the screen on its own; it either shows the record
        // button or leaves the bar full.
        if (page + 1 < promotion.items.size) {
            progress = 0f
            page++
        } else if (promotion.allowRecord) {
            showRecordButton.value = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
            .pointerInput(true) {
                // size.width is the Box's own width in pixels, so the tap thirds follow the actual
                // layout.
                detectPressGestures(
                    onTap = { onTap(it, size.width) },
                    onPress = { stopProgress.value = true },
                    onRelease = { stopProgress.value = false }
                )
            }
    ) {
        // Read into a local so the null check smart-casts the state's value.
        val img = image.value
        when {
            // FillBounds stretches the bitmap to the whole box without keeping its aspect ratio.
            img != null ->
                Image(
                    bitmap = img,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )

            else ->
                Image(
                    painter = painterResource(R.drawable.promotion_background_history),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
        }

        // An image page without its bitmap shows only the loader. Its text and button stay hidden
        // until the image arrives.
        if (promotion.items[page].hazImage && image.value == null) {
            FullScreenLoadingIndicator(false)
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .animateContentSize()
                    .fillMaxWidth()
                    .padding(
                        start = 15.dp,
                        end = 15.dp,
                        bottom = 20.dp
                    ),
                verticalArrangement = spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The content uses the crossfade's own index, not page, so the outgoing text keeps
                // its item while fading out.
                Crossfade(page, label = "promotions_multipage_text") {
                    val c = promotion.items[it]
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalArrangement = spacedBy(20.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A null header or text is simply left out.
                        c.header?.let {
                            Text(
                                text = it,
                                color = Color.White,
                                fontSize = dimensionResource(R.dimen.head_fragment).value.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        c.text?.let {
                            // Clicks on the text go to the same page navigation, judged against
                            // the full screen width.
                            LinkifyText(
                                it,
                                linkColor = colorResource(R.color.colorPrimary),
                                color = Color.White,
                                onClick = { onTap(it, screenWidth) }
                            )
                        }
                    }
                }

                // The fixed height keeps the button's space reserved, so the text above does not
                // shift when the button fades in or out.
                Column(
                    modifier = Modifier.height(48.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // showRecordButton stays true after stepping back, so the button hides off the
                    // last page and reappears at once on return.
                    AnimatedVisibility(
                        visible = showRecordButton.value && page == promotion.items.size - 1,
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        PrimaryButtonSmall(
                            "Записаться",
                            isLoading = isRecordStarting,
                            onClick = {
                                onRecord(promotion)
                            }
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(15.dp),
            horizontalArrangement = spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One segment per item: earlier pages show full, the current page shows live progress,
            // later pages show empty.
            for((i, _) in promotion.items.withIndex()) {
                LinearProgressIndicator(
                    progress = {
                        if (i == page) progress
                        else if (i < page) 1f
                        else 0f
                    },
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Tapping a segment jumps straight to that page with no ripple and
                            // restarts its bar from zero.
                            page = i
                            progress = 0f
                        },
                    color = colorResource(R.color.colorPrimary),
                    trackColor = colorResource(R.color.colorBackgroundGray),
                    strokeCap = StrokeCap.Round
                )
            }
        }
    }
}
