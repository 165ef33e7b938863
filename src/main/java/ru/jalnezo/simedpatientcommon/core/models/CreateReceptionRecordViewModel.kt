/*
 * Drives the last steps of booking: pricing the chosen services, creating the record and
 * confirming it with a payment method, each by a server call whose outcome is published through
 * state flows. The patient comes from the linked user view model and the clinic, branch,
 * specialty, worker, date, times and services from the record view model, so init must run first.
 * Server calls go through call, which runs them on the IO dispatcher, flags isLoading and turns
 * connection errors into errorMessage. createRecord sets idr, which confirmRecord and the
 * statistics calls send.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.network.Api
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/** A service of the basket as the server prices it. */
data class ServiceInfo(val servId: Int, val price: Double?, val count: Int)
data class Basket(val sumTotal: Double?, val sumDiscount: Double?, val services: List<ServiceInfo>?)
data class CreatedRecord(val idr: Int)

/** Creates and confirms the record the booking flow chose, for the active user. */
class CreateReceptionRecordViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Set by init; reading either one before init throws UninitializedPropertyAccessException.
     */
    private lateinit var users: UserDataViewModel
    private lateinit var record: ReceptionRecordViewModel

    private val _sumTotal = MutableStateFlow<Double?>(null)
    val sumTotal: StateFlow<Double?> = _sumTotal.asStateFlow()
    private val _sumDiscount = MutableStateFlow<Double?>(null)
    /** The amount due, after the discount. */
    val sumDiscount: StateFlow<Double?> = _sumDiscount.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isConfirmed = MutableStateFlow(false)
    val isConfirmed: StateFlow<Boolean> = _isConfirmed.asStateFlow()
    private val _paymentMethod = MutableStateFlow(PaymentMethod.None)
    val paymentMethod: StateFlow<PaymentMethod> = _paymentMethod.asStateFlow()
    private val _idr = MutableStateFlow<Int?>(null)
    /** The created record's id. */
    val idr: StateFlow<Int?> = _idr.asStateFlow()
    private val _servicesInfo = MutableStateFlow<List<ServiceInfo>>(emptyList())
    val servicesInfo: StateFlow<List<ServiceInfo>> = _servicesInfo.asStateFlow()

    /** Links the flow's view models and forgets an earlier record. */
    fun init(users: UserDataViewModel, record: ReceptionRecordViewModel) {
        this.users = users
        this.record = record
        _sumTotal.value = null
        _sumDiscount.value = null
        _errorMessage.value = null
        _isConfirmed.value = false
        _paymentMethod.value = PaymentMethod.None
        _idr.value = null
        _servicesInfo.value = emptyList()
    }

    // A server error lands in errorMessage; each call clears the last one.
    private suspend fun <T> call(block: () -> T): T? {
        _errorMessage.value = null
        _isLoading.value = true
        return try {
            // The block runs on the IO dispatcher; only IOException is caught, and any other
            // exception reaches the caller's coroutine.
            withContext(Dispatchers.IO) { block() }
        } catch (e: IOException) {
            // Without a message a fixed fallback text is used; the null result tells the caller to
            // keep its earlier state.
            _errorMessage.value = e.message ?: "Ошибка соединения"
            null
        } finally {
            // Cleared on every path, including exceptions that are not caught.
            _isLoading.value = false
        }
    }

    /**
     * Each chosen service is sent once with count 1; no selection sends an empty list.
     */
    private fun servicesBody() = record.selectedServices.value.orEmpty().map { mapOf("servId" to it.id, "count" to 1) }

    /** The server prices the chosen services (server `basket`). */
    suspend fun prepareReceptionBasket() {
        val body = mapOf(
            "clinicId" to record.clinicId.value,
            "patientId" to users.activeUser.value?.PatientId,
            "services" to servicesBody()
        )
        // On failure the earlier services and sums stay as they were.
        call { Api.post<Basket>(getApplication(), "basket", body) }?.let {
            _servicesInfo.value = it.services.orEmpty()
            _sumTotal.value = it.sumTotal
            _sumDiscount.value = it.sumDiscount
        }
    }

    /** The clinic's "OnlinePayment" setting. */
    fun isOnlinePaymentEnabled() = ClinicRepository.getInstance(getApplication()).defaultClinic.value
        ?.settings?.get("OnlinePayment").toBoolean()

    /** Books the chosen time (server `record/create`); sets idr. */
    fun createRecord(paymentType: PaymentType = PaymentType.Person) {
        // The body is captured now, so later changes to the selection do not reach this request;
        // times sends the start of each chosen slot.
        val body = mapOf(
            "clinicId" to record.clinicId.value,
            "branchId" to record.branchId.value,
            "patientId" to users.activeUser.value?.PatientId,
            "specialtyId" to record.selectedDoctor.value?.id,
            "workerId" to record.selectedWorker.value?.id,
            "date" to record.selectedReceptionRecordDate.value,
            "times" to record.selectedReceptionRecordTime.value.orEmpty().map { it.time_start },
            "services" to servicesBody(),
            "paymentType" to paymentType.type
        )
        // Runs on viewModelScope, so clearing the view model cancels the request; idr stays null
        // until it succeeds.
        viewModelScope.launch {
            call { Api.post<CreatedRecord>(getApplication(), "record/create", body) }?.let { _idr.value = it.idr }
        }
    }

    /** Confirms the record with the payment method (server `record/confirm`). */
    fun confirmRecord(method: PaymentMethod) {
        // idr is read at call time, so this must follow a createRecord that has completed.
        val body = mapOf("idr" to idr.value, "paymentMethod" to method.method, "paymentType" to method.toPaymentType().type)
        viewModelScope.launch {
            call { Api.post<CreatedRecord>(getApplication(), "record/confirm", body) }?.let {
                // The method and the confirmation are published only after the server accepts.
                _paymentMethod.value = method
                _isConfirmed.value = true
            }
        }
    }

    fun resetPaymentMethod() {
        // Only the chosen method is cleared; isConfirmed keeps its value.
        _paymentMethod.value = PaymentMethod.None
    }

    fun sendPromotionStatistics(promotionId: Int) = statistics("statistics/promotion", "promotionId" to promotionId)

    fun sendNotificationStatistics(messageId: Int) = statistics("statistics/notification", "messageId" to messageId)

    // A record booked from a promotion or a message is counted; a lost count does not concern the user.
    private fun statistics(path: String, id: Pair<String, Int>) {
        // The current idr is sent, null when no record was created.
        val body = mapOf("clinicId" to record.clinicId.value, "idr" to idr.value, id)
        // Runs on the IO scope outside call, so it neither shows loading nor sets errorMessage,
        // and runCatching drops any failure.
        getScope().launch { runCatching { Api.post<Map<String, Any>>(getApplication(), path, body) } }
    }
}
