package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.network.Api

// The server's catalogue and schedule, with its JSON field names.
data class Specialty(val id: Int, val name: String, val kind: Int, val recordWithoutTime: Boolean)
data class Worker(val id: Int, val name: String, val specialtyId: Int, val specialty: String?, val onlyPrepaid: Boolean, val branchIds: List<Int>?)
data class ClinicService(val id: Int, val name: String, val price: Double, val specialtyId: Int)
data class TimeSlot(val time_start: String, val time_end: String?)

/** Ids the booking was started from (a promotion, a notification message); 0 = none. */
class PredefinedValues(var promotionId: Int = 0, var messageId: Int = 0)

/**
 * The booking flow's choices, shared by its pages (activity-scoped). Each choice clears the
 * choices after it, so the flow's current step follows from what is chosen.
 */
class ReceptionRecordViewModel(application: Application) : BaseViewModel(application) {
    private val _clinicId = MutableStateFlow(DataPathDefault.clinicIdLoadFromXml(application))
    val clinicId: StateFlow<Int> = _clinicId.asStateFlow()
    private val _branchId = MutableStateFlow(0)
    /** The record's branch; 0 while any branch may be chosen. */
    val branchId: StateFlow<Int> = _branchId.asStateFlow()
    // The branch the flow started with; a worker's branch replaces 0 only while the worker is chosen.
    private var flowBranchId = 0

    var serviceKind: ServiceKind? = null
        private set
    private val _selectedDoctor = MutableStateFlow<Specialty?>(null)
    val selectedDoctor: StateFlow<Specialty?> = _selectedDoctor.asStateFlow()
    private val _selectedWorker = MutableStateFlow<Worker?>(null)
    val selectedWorker: StateFlow<Worker?> = _selectedWorker.asStateFlow()
    private val _selectedServices = MutableStateFlow<List<ClinicService>?>(null)
    val selectedServices: StateFlow<List<ClinicService>?> = _selectedServices.asStateFlow()
    private val _selectedDate = MutableStateFlow<String?>(null)
    /** "yyyy-MM-dd". */
    val selectedReceptionRecordDate: StateFlow<String?> = _selectedDate.asStateFlow()
    private val _selectedTime = MutableStateFlow<List<TimeSlot>?>(null)
    val selectedReceptionRecordTime: StateFlow<List<TimeSlot>?> = _selectedTime.asStateFlow()

    /** Step number of the page on screen, shown in its header. */
    var currentPageIndex = 1
    val predefinedValues = PredefinedValues()

    var isUserAtConfirmationPage = false
        private set
    var isRecordConfirmedByUser = false
        private set
    var isRecordFinished = false
        private set

    private val _isRecordStarting = MutableStateFlow(false)
    /** On from a promotion's "Записаться" until the booking flow shows. */
    val isRecordStarting: StateFlow<Boolean> = _isRecordStarting.asStateFlow()

    private val _serviceKinds = MutableStateFlow<List<ServiceKind>>(emptyList())
    val serviceKinds: StateFlow<List<ServiceKind>> = _serviceKinds.asStateFlow()
    private val _isServiceKindsLoading = MutableStateFlow(false)
    val isServiceKindsLoading: StateFlow<Boolean> = _isServiceKindsLoading.asStateFlow()

    /** Starts a new booking: no branch, kind, choices or predefined ids. */
    fun init() {
        setBranchId(0)
        serviceKind = null
        selectDoctor(null)
        predefinedValues.promotionId = 0
        predefinedValues.messageId = 0
        currentPageIndex = 1
        setUserAtConfirmationPage(false)
        setRecordConfirmedByUser(false)
        setRecordFinished(false)
        _isRecordStarting.value = false
    }

    fun setClinicId(id: Int) {
        _clinicId.value = id
    }

    fun setBranchId(id: Int) {
        flowBranchId = id
        _branchId.value = id
    }

    /** Starts a new booking of the kind (home's service kind buttons). */
    fun setServiceKind(kind: ServiceKind) {
        init()
        serviceKind = kind
    }

    /** Starts a new booking from the promotion's "Записаться". */
    fun startRecord(promotionId: Int) {
        init()
        predefinedValues.promotionId = promotionId
        _isRecordStarting.value = true
    }

    /** The booking flow is on screen. */
    fun recordShown() {
        _isRecordStarting.value = false
    }

    fun selectDoctor(doctor: Specialty?) {
        selectWorker(null)
        _selectedDoctor.value = doctor
    }

    /** The worker, seen at branchId; no worker gives the flow's own branch back. */
    fun selectWorker(worker: Worker?, branchId: Int = flowBranchId) {
        selectServices(null)
        _branchId.value = if (worker == null) flowBranchId else branchId
        _selectedWorker.value = worker
    }

    fun selectServices(services: List<ClinicService>?) {
        selectDate(null)
        _selectedServices.value = services
    }

    fun selectDate(date: String?) {
        selectTime(null)
        _selectedDate.value = date
    }

    fun selectTime(time: List<TimeSlot>?) {
        _selectedTime.value = time
    }

    fun setUserAtConfirmationPage(value: Boolean) {
        isUserAtConfirmationPage = value
    }

    fun setRecordConfirmedByUser(value: Boolean) {
        isRecordConfirmedByUser = value
    }

    fun setRecordFinished(value: Boolean = true) {
        isRecordFinished = value
    }

    /** The clinic's service kinds (server `serviceKinds`); a failed request leaves the list as it was. */
    suspend fun getServiceKinds() {
        _isServiceKindsLoading.value = true
        runCatching {
            withContext(Dispatchers.IO) {
                Api.get<List<ServiceKind>>(getApplication(), Api.path("serviceKinds", "clinicId" to clinicId.value))
            }
        }.onSuccess { _serviceKinds.value = it }
        _isServiceKindsLoading.value = false
    }
}
