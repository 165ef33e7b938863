/*
 * Runs the confirmation step of a reception-record flow. It shows the clinic, date, doctor,
 * specialty, services and the sum to pay, and it creates, confirms and pays for the record.
 * RecordConfirmationPage shares activity-scoped view models with the other record pages and starts
 * the basket on first entry. The "Подтвердить" button creates the record, and the resulting idr
 * triggers an automatic confirmRecord whose payment method depends on price, timing and
 * online-payment settings. When isConfirmed turns true, the page either finishes through
 * onRecordChainSuccess or, for PayNow, requests signing, which opens PaymentDialog to launch the
 * payment intent.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.SelectPaymentMethodDialog
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * DMS and pay-later only confirm the record without paying now, so they get the confirm label;
 * every other method, None included, gets the pay label.
 */
private fun payText(paymentMethod: PaymentMethod): String = when (paymentMethod) {
    PaymentMethod.PayByDMS, PaymentMethod.PayLater -> "Подтвердить"
    else -> "Оплатить"
}

@Composable
private fun BoldText(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        fontWeight = FontWeight.Bold,
        modifier = modifier
    )
}

/**
 * Secondary-colored text; a null textAlign leaves Text's default alignment in place.
 */
@Composable
private fun InfoText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    Text(
        text = text,
        color = colorResource(R.color.colorTextSecondary),
        textAlign = textAlign,
        modifier = modifier
    )
}

/**
 * Bold title stacked above arbitrary content with 3dp spacing; the modifier goes to the Column, so
 * a caller's weight applies to the whole item.
 */
@Composable
private fun InfoItem(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier,
        Arrangement.spacedBy(3.dp),
        Alignment.Start
    ) {
        BoldText(title)
        content()
    }
}

/**
 * Shorthand for an item whose content is a single secondary text line.
 */
@Composable
private fun InfoItem(title: String, text: String, modifier: Modifier = Modifier) {
    InfoItem(title, modifier) { InfoText(text) }
}

/**
 * Row showing either a placeholder prompt or the chosen method's icon, title and a change button;
 * both paths call showSelectPaymentMethodDialog to open the picker.
 */
@Composable
private fun PaymentInfo(
    paymentMethod: PaymentMethod,
    showSelectPaymentMethodDialog: () -> Unit,
    isHintEnabled: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (paymentMethod == PaymentMethod.None && isHintEnabled) Modifier.clickable { showSelectPaymentMethodDialog() }
                    .padding(horizontal = 15.dp, vertical = 20.dp)
                else Modifier
                    .padding(start = 15.dp, top = 10.dp, end = 5.dp, bottom = 10.dp)
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (paymentMethod == PaymentMethod.None) {
            Text(
                text = "Нажмите, чтобы выбрать способ оплаты",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = colorResource(R.color.placeholderText)
            )
        } else {
            // The icon is optional; when it is null the 15dp spacer still precedes the title.
            paymentMethod.icon?.let {
                Icon(
                    painterResource(it),
                    null,
                    Modifier.size(24.dp),
                    colorResource(R.color.colorPrimary)
                )
            }
            Spacer(Modifier.width(15.dp))
            Text(paymentMethod.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer pushes the change button to the row's end.
            Spacer(Modifier.weight(0.9f))
            // Disabled when isHintEnabled is false, which the caller sets once payment has started
            // or pay-later/DMS was pressed.
            TextButton(
                showSelectPaymentMethodDialog,
                content = { Text("Изменить", fontSize = 12.sp) },
                enabled = isHintEnabled
            )
        }
    }
}

@Composable
fun RecordConfirmationPage(
    onBack: () -> Unit, onRecordChainSuccess: (recordTime: String) -> Unit
) {
    // The cast throws if the composition is not hosted by a ComponentActivity; the activity is
    // used as the ViewModelStoreOwner so these view models are shared with the other record pages.
    val context = LocalContext.current as ComponentActivity

    val recordVM: ReceptionRecordViewModel = viewModel(context)
    val usersVM: UserDataViewModel = viewModel(context)
    val createRecordVM: CreateReceptionRecordViewModel = viewModel(context)
    val userConsentVM: UserConsentViewModel = viewModel(context)
    val dmsVM: DMSViewModel = viewModel(context)
    val signDocsVM: SignDocsViewModel = viewModel(context)

    val user by usersVM.activeUser.collectAsState()
    // Looked up once on first composition; later changes to clinicId or branchId do not refresh
    // it.
    val branch = remember {
        ClinicRepository.getInstance(context)
            .getBranch(recordVM.clinicId.value, recordVM.branchId.value)
    }
    val selectedDate by recordVM.selectedReceptionRecordDate.collectAsState()
    val selectedTime by recordVM.selectedReceptionRecordTime.collectAsState()
    val selectedDoctor by recordVM.selectedDoctor.collectAsState()
    val selectedWorker by recordVM.selectedWorker.collectAsState()
    val selectedServices by recordVM.selectedServices.collectAsState()

    val sumTotal by createRecordVM.sumTotal.collectAsState()
    val sumDiscount by createRecordVM.sumDiscount.collectAsState()

    val errorMessage by createRecordVM.errorMessage.collectAsState()
    val isLoading by createRecordVM.isLoading.collectAsState()
    val isConfirmed by createRecordVM.isConfirmed.collectAsState()
    val paymentMethod by createRecordVM.paymentMethod.collectAsState()
    val idr by createRecordVM.idr.collectAsState()
    val servicesInfo by createRecordVM.servicesInfo.collectAsState()
    // Display lines for the services block, rebuilt by the servicesInfo effect below.
    val servicesPrices = remember {
        mutableStateListOf<String>()
    }

    val showSignDocsDialog by signDocsVM.showSignDocsDialog.collectAsState()

    // Set when the payment intent is launched; it hides the confirm button and locks the payment
    // controls.
    var paymentStarted by remember { mutableStateOf(false) }
    // Set when pay-later or DMS is pressed; it locks the controls and shows the loading overlay
    // until errorMessage changes.
    var paymentLater by remember { mutableStateOf(false) }
    var paymentUseDMS by remember { mutableStateOf(false) }
    // Null means the policy check has not finished; with DMS policies enabled, the overlay stays
    // up until it is filled.
    var hasActiveDMSPolicy: Boolean? by remember { mutableStateOf<Boolean?>(null) }
    var showSelectPaymentMethodDialog by remember { mutableStateOf(false) }
    // Keyed on selectedWorker, so switching worker resets the choice; only-prepaid workers start
    // with PayNow preselected.
    var selectedPaymentMethod: PaymentMethod by remember(selectedWorker) {
        mutableStateOf(
            if (selectedWorker?.onlyPrepaid == true) PaymentMethod.PayNow else PaymentMethod.None
        )
    }
    val useDmsPolicies = remember {
        SettingsManager.getBooleanOption(context, SettingType.UseDMSPolicies)
    }

    // Evaluated only on first composition.
    val currentPageIndex = remember { recordVM.currentPageIndex }

    // The regular pay block appears only after the record exists (idr non-null), for a positive
    // discounted sum, a worker that is not only-prepaid and a doctor with timed records;
    // only-prepaid workers use the separate flag below, which needs no record yet.
    val showPayBlock = sumDiscount != null && sumDiscount!! > 0 &&
            selectedWorker?.onlyPrepaid != true && selectedDoctor?.recordWithoutTime != true &&
            idr != null
    val showOnlyPrepaidPayBlock = selectedWorker?.onlyPrepaid == true

    // Joins the reformatted date with slot start times separated by "; ", e.g. starts 10:00 and
    // 10:30 give "<date> 10:00; 10:30"; trim drops the edge space when either part is null.
    val dateAndTime = remember(selectedDate, selectedTime) {
        "${selectedDate?.let { DateUtils.reformatDate(it) } ?: ""} ${
            selectedTime?.joinToString("; ") { it.time_start } ?: ""
        }".trim()
    }

    val scrollState = rememberScrollState()

    // Only positive ids are reported, so zero or negative means there is no promotion or message;
    // it is sent for every paid or deferred outcome but not for NoPayment.
    val sendStatistics = {
        if (recordVM.predefinedValues.promotionId > 0) {
            createRecordVM.sendPromotionStatistics(recordVM.predefinedValues.promotionId)
        }
        if (recordVM.predefinedValues.messageId > 0) {
            createRecordVM.sendNotificationStatistics(recordVM.predefinedValues.messageId)
        }
    }

    // Leaving the page resets the consent and the record flow state
    val onBackAndReset = remember {
        {
            userConsentVM.reset()
            recordVM.setUserAtConfirmationPage(false)
            recordVM.setRecordConfirmedByUser(false)
            recordVM.setRecordFinished(false)
            onBack()
        }
    }

    BackHandler {
        onBackAndReset()
    }

    // Runs once when the page enters composition: marks the user as on this page (cleared again by
    // onBackAndReset), binds createRecordVM to the user and record view models before preparing
    // the basket, and clears any earlier consent.
    LaunchedEffect(Unit) {
        recordVM.setUserAtConfirmationPage(true)
        createRecordVM.init(usersVM, recordVM)
        createRecordVM.prepareReceptionBasket()
        signDocsVM.setActiveUserMode(true)
        userConsentVM.reset()
    }

    // Rechecked each time the active user changes, and only when the DMS policy setting is on.
    LaunchedEffect(user) {
        if (useDmsPolicies) user?.let {
            hasActiveDMSPolicy = dmsVM.hasActiveDMSPolicy(it.PatientId)
        }
    }

    // A non-null idr means the record was created; this picks the automatic confirmation. A zero
    // services total (or no services) or a doctor without timed records gives NoPayment; online
    // payment off gives PayLater; online payment on with an only-prepaid worker gives PayByDMS if
    // the DMS button set paymentUseDMS, else PayNow; otherwise nothing is confirmed and the user
    // chooses in the pay block.
    LaunchedEffect(idr) {
        if (idr == null) return@LaunchedEffect

        recordVM.setRecordConfirmedByUser(true)
        if ((selectedServices?.sumOf { it.price } ?: 0.0) != 0.0) {
            if (selectedDoctor?.recordWithoutTime != true) {
                if (createRecordVM.isOnlinePaymentEnabled()) {
                    if (selectedWorker?.onlyPrepaid == true) {
                        createRecordVM.confirmRecord(
                            if (paymentUseDMS) PaymentMethod.PayByDMS
                            else PaymentMethod.PayNow
                        )
                    }
                } else createRecordVM.confirmRecord(PaymentMethod.PayLater)
            } else createRecordVM.confirmRecord(PaymentMethod.NoPayment)
        } else createRecordVM.confirmRecord(PaymentMethod.NoPayment)
    }

    // Reacts to the method stored in createRecordVM, not selectedPaymentMethod. NoPayment and
    // PayLater/DMS finish the chain at once, the latter two after statistics; PayNow sends
    // statistics, clears the stored method and requests signing, which leads to
    // showSignDocsDialog. Other values do nothing.
    LaunchedEffect(isConfirmed) {
        if (!isConfirmed) return@LaunchedEffect

        recordVM.setRecordFinished()
        when (paymentMethod) {
            PaymentMethod.NoPayment -> onRecordChainSuccess(dateAndTime)
            PaymentMethod.PayLater, PaymentMethod.PayByDMS -> {
                sendStatistics()
                onRecordChainSuccess(dateAndTime)
            }

            PaymentMethod.PayNow -> {
                sendStatistics()
                createRecordVM.resetPaymentMethod()
                signDocsVM.onSignRequest()
            }

            else -> {}
        }
    }

    // Without servicesInfo, each line uses the selected service's own price; with it, lines are
    // matched by servId and priced as price times count, e.g. 750.0 × 2 gives "name - 1500.00 ₽".
    // A zero or null price shows the name alone, an unmatched servId leaves the name empty, and
    // Locale.US keeps a dot as decimal separator.
    LaunchedEffect(servicesInfo) {
        if (selectedServices == null) return@LaunchedEffect
        servicesPrices.clear()
        servicesPrices += if (servicesInfo.isEmpty()) selectedServices!!.map {
            "${it.name}${if (it.price > 0) " - ${String.format(Locale.US, "%.2f", it.price)} ₽" else ""}"
        }
        else servicesInfo.map { serviceInfo ->
            (selectedServices!!.find { model -> model.id == serviceInfo.servId }?.name ?: "") +
                    "${
                        ((serviceInfo.price ?: 0.0) * serviceInfo.count).let {
                            if (it > 0.0) " - ${String.format(
                                Locale.US,
                                "%.2f",
                                it
                            )} ₽" else ""
                        }
                    }"
        }
    }

    // Runs on first composition and on every error change, including clearing, unlocking the
    // payment controls and dropping the overlay set by pay-later/DMS presses.
    LaunchedEffect(errorMessage) {
        paymentLater = false
        paymentUseDMS = false
    }

    // Scrolls to the bottom so the pay block is visible once it appears.
    LaunchedEffect(showPayBlock) {
        if (showPayBlock) scrollState.animateScrollTo(scrollState.maxValue)
    }

    // Creates the reception order whose paymentIntent PaymentDialog's action uses; without a
    // record id or user no order is created.
    LaunchedEffect(showSignDocsDialog) {
        if (showSignDocsDialog && idr != null && user != null) {
            userConsentVM.createInternetReceptionOrder(
                user!!, idr!!
            )
        }
    }

    // Passes online-payment, only-prepaid, DMS-setting and active-policy flags to the picker; a
    // pick replaces selectedPaymentMethod and dismissing only hides the dialog.
    if (showSelectPaymentMethodDialog) {
        val onlinePaymentEnabled = createRecordVM.isOnlinePaymentEnabled()

        SelectPaymentMethodDialog(
            onlinePaymentEnabled,
            selectedWorker?.onlyPrepaid == true,
            useDmsPolicies,
            hasActiveDMSPolicy == true, { showSelectPaymentMethodDialog = false },
            selectedPaymentMethod
        ) { selectedPaymentMethod = it }
    }

    // The action does nothing while paymentIntent is null; otherwise it refreshes the pin-lock
    // activity time, starts the intent, then marks the record finished and reports success with
    // the same dateAndTime.
    if (showSignDocsDialog) PaymentDialog({ signDocsVM.setShowSignDocsDialog(false) }) {
        userConsentVM.paymentIntent?.let {
            paymentStarted = true
            PinLockManager.getInstance(context).updateLastActive()
            context.startActivity(it)
            recordVM.setRecordFinished()
            onRecordChainSuccess(dateAndTime)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This page uses currentPageIndex; the pay block below is numbered as the following step.
        RecordPageHeader(
            currentPageIndex,
            "Подтверждение записи",
            goBack = onBackAndReset
        )

        Column(
            modifier = Modifier.padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // Modifier order matters: the shadow is drawn on the outer bounds, the first padding
            // insets the border from that shadow, and the last padding spaces the content inside
            // the border.
            Column(
                modifier = Modifier
                    .shadow(
                        elevation = 3.dp,
                        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
                    )
                    .padding(start = 3.dp, top = 4.dp, end = 3.dp, bottom = 1.dp)
                    .border(
                        width = 1.dp,
                        color = colorResource(R.color.colorPrimary),
                        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
                    )
                    .padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The clinic takes a 0.7 weight share of the row while the date keeps its
                    // natural width.
                    InfoItem("Клиника:", branch?.name ?: "", Modifier.weight(0.7f))
                    InfoItem("Дата:", dateAndTime)
                }
                // Records without a set time get a notice that the clinic administrator will
                // arrange the time.
                if (selectedDoctor?.recordWithoutTime == true) InfoText(
                    "Для согласования времени приема с Вами свяжется администратор медицинского центра",
                    Modifier.fillMaxWidth()
                )
                InfoItem("Врач:", selectedWorker?.name ?: "")
                InfoItem("Специальность:", selectedDoctor?.name ?: "")
                InfoItem("Услуги:") {
                    if (!selectedServices.isNullOrEmpty()) Column {
                        for (str in servicesPrices) InfoText(str)
                    } else InfoText("Не выбраны")
                }
            }

            // Shown only when both sums are known and the discounted one is positive; the discount
            // part appears only when sumDiscount is below sumTotal, e.g. 2000 and 1500 give "К
            // оплате 1500.00 ₽ (скидка 500.00 ₽)".
            if (sumDiscount != null && sumTotal != null && sumDiscount!! > 0.0) Text(
                "К оплате ${
                    String.format(Locale.US, "%.2f", sumDiscount)
                }" + " ₽${
                    if (sumDiscount!! < sumTotal!!) " (скидка " +
                            "${String.format(Locale.US, "%.2f", sumTotal!! - sumDiscount!!)} ₽)"
                    else ""
                }",
                Modifier
                    .fillMaxWidth()
                    .padding(top = 3.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            if (showOnlyPrepaidPayBlock) InfoText(
                "Запись к выбранному врачу возможна только при условии предоплаты",
                Modifier.fillMaxWidth(),
                TextAlign.Center
            )

            errorMessage?.let { PrimaryTextError(it) }
        }

        Spacer(Modifier.height(30.dp))
        Spacer(Modifier.weight(1f))

        Box(
            Modifier.fillMaxWidth(),
            Alignment.TopStart
        ) {
            // The confirm button exists only before the record is created, not for only-prepaid
            // workers (who go through the pay block) and not once payment started; an error
            // disables it.
            if (idr == null && selectedWorker?.onlyPrepaid != true && !paymentStarted) PrimaryButtonSmall(
                "Подтвердить",
                Modifier.align(Alignment.Center),
                enabled = errorMessage == null
            ) {
                // For timed records with a positive sum, the payment picker opens right away while
                // the record is being created.
                createRecordVM.createRecord()
                if (selectedDoctor?.recordWithoutTime != true && sumDiscount != null && sumDiscount!! > 0.0) showSelectPaymentMethodDialog =
                    true
            }

            // Qualified with the outer Column receiver so the ColumnScope overload of
            // AnimatedVisibility is used from inside the Box.
            this@Column.AnimatedVisibility(
                visible = showPayBlock || showOnlyPrepaidPayBlock,
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    RecordPageHeader(
                        currentPageIndex + 1,
                        "Выберите способ оплаты",
                        Modifier,
                        false
                    )

                    PaymentInfo(
                        selectedPaymentMethod,
                        { showSelectPaymentMethodDialog = true },
                        !paymentStarted && !paymentLater
                    )

                    PaymentButton(
                        payText(selectedPaymentMethod),
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .fillMaxWidth(0.6f),
                        selectedPaymentMethod != PaymentMethod.None && !paymentStarted && !paymentLater
                    ) {
                        // PayNow on a confirmed record goes straight to signing; for an
                        // only-prepaid worker it first creates the record, and the idr effect then
                        // confirms with PayNow; otherwise it confirms with PayNow directly.
                        when (selectedPaymentMethod) {
                            PaymentMethod.PayNow -> {
                                if (isConfirmed) signDocsVM.onSignRequest()
                                else if (selectedWorker?.onlyPrepaid == true) createRecordVM.createRecord()
                                else createRecordVM.confirmRecord(PaymentMethod.PayNow)
                            }

                            PaymentMethod.PayLater -> {
                                paymentLater = true
                                createRecordVM.confirmRecord(PaymentMethod.PayLater)
                            }

                            // For an only-prepaid worker without confirmation, the record is
                            // created with the DMS payment type, and paymentUseDMS makes the idr
                            // effect confirm with PayByDMS.
                            PaymentMethod.PayByDMS -> {
                                paymentLater = true
                                paymentUseDMS = true
                                if (selectedWorker?.onlyPrepaid == true && !isConfirmed) createRecordVM.createRecord(
                                    PaymentType.DMS
                                )
                                else createRecordVM.confirmRecord(PaymentMethod.PayByDMS)
                            }

                            else -> {}
                        }
                    }
                }
            }

            // The overlay shows while loading, after pay-later/DMS presses, or while the DMS
            // policy status is unknown; matchParentSize covers the whole Box, and the empty click
            // handler without indication swallows taps on the controls beneath.
            if (isLoading || paymentLater || (useDmsPolicies && hasActiveDMSPolicy == null)) Row(
                Modifier
                    .matchParentSize()
                    .background(Color.White.copy(alpha = 0.6f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {},
                Arrangement.Center,
                Alignment.CenterVertically
            ) {
                LoadingIndicator(Modifier.size(40.dp))
            }
        }
    }
}
