/*
 * Shows a card with a non-interactive Yandex MapKit map above a horizontal pager of the default
 * clinic's branches, plus a call button and a page indicator. The clinic comes from
 * ClinicRepository's defaultClinic flow, and branchAt turns a page index into a branch, or into
 * the one fixed branch when singleBranch is set. When the pager settles on a page, the map camera
 * moves to that branch. Placemarks are rebuilt whenever the clinic or the map view changes.
 * Horizontal drags over the map flip the pager, and tapping the map area passes the current branch
 * id to navigateToMap.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.utils.IntentUtils
import kotlin.math.abs

/**
 * Shows a branch's name and address centred, with null fields shown as empty text.
 */
@Composable
fun BranchInfo(
    data: BranchDataModel,
    modifier: Modifier = Modifier
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        modifier = modifier
            .fillMaxWidth()
    ) {
        Text(
            text = data.name ?: "",
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
        )
        // Fixing the address at exactly two lines keeps every pager page the same height, whether
        // the address is short or long.
        Text(
            text = data.address ?: "",
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            minLines = 2
        )
    }
}

/**
 * navigateToMap receives a branch id; a non-null singleBranch limits the pager to the branch with
 * that id.
 */
@Composable
fun BranchPager(
    navigateToMap: (Int) -> Unit,
    singleBranch: Int?,
) {
    // The cast throws ClassCastException if this is composed outside a ComponentActivity.
    val context = LocalContext.current as ComponentActivity
    val scope = rememberCoroutineScope()

    // Stays null until the AndroidView update callback first runs; both LaunchedEffects are keyed
    // on it, so they rerun once the map exists.
    var mapView by remember {
        mutableStateOf<MapView?>(null)
    }
    // update runs on every recomposition, and this flag limits the map setup there to the first
    // call.
    var isInitialized by remember {
        mutableStateOf(false)
    }
    // A plain remembered list, not state: it holds the placemarks added to the map so the next
    // rebuild can remove them.
    val placemarks = remember {
        ArrayList<PlacemarkMapObject>()
    }

    // mapWidth is the map's measured width in pixels; dragAmount sums the current horizontal drag
    // and is reset when the drag ends.
    var mapWidth by remember { mutableIntStateOf(0) }
    var dragAmount by remember { mutableFloatStateOf(0f) }

    val clinic by ClinicRepository.getInstance(context).defaultClinic
        .collectAsState()
    // With singleBranch set, the index is ignored and the branch is found by id (null if missing);
    // otherwise a plain index lookup, e.g. index 3 of three branches gives null.
    val branchAt = { index: Int ->
        if (singleBranch != null) clinic?.branches?.firstOrNull { it.branchId == singleBranch }
        else clinic?.branches?.getOrNull(index)
    }

    // The page count lambda is read again as clinic changes, so the pager follows repository
    // updates; singleBranch always gives one page, which renders empty if the id isn't found.
    val pagerState = rememberPagerState(
        initialPage = 0,
        pageCount = {
            if (singleBranch != null) 1 else clinic?.branches?.size ?: 0
        }
    )

    // settledPage only changes after a scroll finishes, so the camera moves once per swipe to zoom
    // 15 with azimuth and tilt 0; the effect restarts when the clinic or map view changes.
    LaunchedEffect(pagerState, clinic, mapView) {
        snapshotFlow { pagerState.settledPage }.collect { index ->
            val branchModel = branchAt(index)
            if (branchModel != null) {
                mapView?.let { map ->
                    map.map.move(
                        CameraPosition(
                            Point(
                                branchModel.latitude,
                                branchModel.longitude,
                            ), 15f, 0f, 0f
                        )
                    )
                }
            }
        }
    }

    // Pairs MapKit's global start with a stop when this composable leaves the composition.
    DisposableEffect(Unit) {
        MapKitFactory.getInstance().onStart()
        onDispose {
            MapKitFactory.getInstance().onStop()
        }
    }

    // Old placemarks are removed first so that a new clinic value does not stack duplicate pins; a
    // branch whose latitude and longitude are both exactly 0.0 gets no pin.
    LaunchedEffect(clinic, mapView) {
        mapView?.let {
            placemarks.forEach(it.map.mapObjects::remove)
            placemarks.clear()
            clinic?.branches?.forEach { branch ->
                if (!(branch.latitude == 0.0 && branch.longitude == 0.0)) {
                    placemarks.add(
                        it.map.mapObjects.addPlacemark(
                            Point(
                                branch.latitude,
                                branch.longitude,
                            ),
                            ImageProvider.fromResource(context, R.drawable.pin_for_map),
                            IconStyle().setScale(.5f),
                        )
                    )
                }
            }
        }
    }

    val shapeMainCard = RoundedCornerShape(10.dp)
    ElevatedCard(
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .fillMaxWidth(),
        shape = shapeMainCard,
        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(id = R.color.colorWhite)
        )
    ) {
        Text(
            text = stringResource(id = R.string.main_screen_branch_pager_header),
            modifier = Modifier
                .padding(top = 10.dp)
                .align(Alignment.CenterHorizontally),
            color = colorResource(id = R.color.colorBlackText),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        Column(
            modifier = Modifier
                .padding(vertical = 10.dp)
                .clickable(interactionSource = null, indication = null) {
                    // If no branch exists at the current page, the click returns without
                    // navigating.
                    navigateToMap(branchAt(pagerState.currentPage)?.branchId ?: return@clickable)
                },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            AndroidView(
                factory = { ctx ->
                    MapView(ctx)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .height(300.dp)
                    .onGloballyPositioned { coordinates ->
                        mapWidth = coordinates.size.width
                    }
                    .then(
                        // The map itself is non-interactive; a horizontal swipe over it
                        // longer than 15% of its width flips the pager by one page.
                        Modifier.pointerInput(Unit) {
                            // A swipe counts only past 15% of the width: with mapWidth 1000 px, a
                            // +200 drag on page 2 goes to page 1, while a −100 drag changes
                            // nothing. Swipes at the first or last page are ignored, and
                            // dragAmount is reset after every drag end.
                            detectHorizontalDragGestures(
                                onHorizontalDrag = { _, dragDelta ->
                                    dragAmount += dragDelta
                                },
                                onDragEnd = {
                                    val targetPage =
                                        if (dragAmount > 0 && dragAmount > mapWidth * 0.15 && pagerState.currentPage > 0) {
                                            pagerState.currentPage - 1
                                        } else if (dragAmount < 0 && abs(dragAmount) > mapWidth * 0.15 && pagerState.currentPage < pagerState.pageCount - 1) {
                                            pagerState.currentPage + 1
                                        } else {
                                            null
                                        }
                                    if (targetPage != null) {
                                        scope.launch {
                                            pagerState.animateScrollToPage(targetPage)
                                        }
                                    }
                                    dragAmount = 0f
                                }
                            )
                        }
                    ),
                update = {
                    if (!isInitialized) {
                        it.onStart()
                        it.setNoninteractive(true)
                        it.requestDisallowInterceptTouchEvent(true)
                        // Setting mapView triggers the camera and placemark effects for the first
                        // time.
                        mapView = it
                        isInitialized = true
                    }
                },
                onRelease = {
                    it.onStop()
                }
            )
            Row(
                modifier = Modifier.padding(
                    start = 15.dp,
                    end = 7.5.dp
                ),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Weight 0.9 leaves the rest of the row to the call button.
                HorizontalPager(
                    modifier = Modifier.weight(0.9f),
                    state = pagerState,
                ) { index ->
                    val branchModel = branchAt(index)
                    if (branchModel != null)
                        BranchInfo(
                            data = branchModel,
                            modifier = Modifier.padding(start = 39.5.dp)
                        )
                }
                // Uses settledPage, so during a swipe the button still targets the branch the
                // pager last rested on.
                val currentBranch = branchAt(pagerState.settledPage)
                IconButton(
                    onClick = {
                        if (currentBranch?.phone != null) {
                            IntentUtils.phoneCall(
                                context,
                                currentBranch.phone!!.split("\n").first()
                            )
                        }
                    },
                    content = {
                        getPhoneButton()
                    },
                    enabled = currentBranch?.phone != null
                )
            }
            // Driven by the same pagerState, so it tracks swipes made on the pager or over the
            // map.
            PagerIndication(
                pagerState
            )
        }
    }
}
