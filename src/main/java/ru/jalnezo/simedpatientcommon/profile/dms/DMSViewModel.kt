package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.Application
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.network.Api

/** The patients' DMS (voluntary health insurance) policies, from the server. */
class DMSViewModel(application: Application) : BaseViewModel(application) {
    suspend fun getPolicies(patientId: Int): List<InsurancePolicy> = withContext(Dispatchers.IO) {
        Api.get<List<InsurancePolicy>>(getApplication(), Api.path("dms/policies", "patientId" to patientId))
    }

    /** False also when the policies cannot be loaded, so paying by DMS is not offered. */
    suspend fun hasActiveDMSPolicy(patientId: Int): Boolean = try {
        getPolicies(patientId).any { it.active }
    } catch (e: IOException) {
        false
    }
}
