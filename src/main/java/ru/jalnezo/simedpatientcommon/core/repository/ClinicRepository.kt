/*
 * Keeps the app's one clinic per application. load fetches it from the server by the clinic id
 * from DataPathDefault, stores its settings in SettingsManager and its branches in the local
 * database, and then publishes it in defaultClinic. getBranch reads branches back from that local
 * database.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.ClinicModel
import ru.jalnezo.simedpatientcommon.core.helpers.PerApplication
import ru.jalnezo.simedpatientcommon.core.network.Api

/** The clinic this app serves (DataPathDefault), as the server describes it. */
class ClinicRepository private constructor(private val context: Context) {
    /**
     * Stays null until a load succeeds; ContractRepository.isSigningEnabled reads it.
     */
    private val _defaultClinic = MutableStateFlow<ClinicModel?>(null)
    val defaultClinic: StateFlow<ClinicModel?> = _defaultClinic.asStateFlow()

    /**
     * Opens a database helper for the one read and closes it afterwards.
     */
    fun getBranch(clinicId: Int, branchId: Int): BranchDataModel? =
        DBHelper(context).use { it.ReadClinicBranch(clinicId, branchId) }

    /** Loads the clinic: its settings into SettingsManager, its branches into DBHelper. Blocking. */
    fun load() {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        // Api errors are not caught here; they reach the caller and leave the earlier state as it
        // was.
        val clinic: ClinicModel = Api.get(context, Api.path("clinic", "clinicId" to clinicId))
        clinic.settings?.let { SettingsManager.setOptions(context, it) }
        // A clinic with no branches list is written as an empty list.
        DBHelper(context).use { it.WriteClinicBranches(clinicId, clinic.branches.orEmpty()) }
        // Published last, so observers get the clinic only after its settings and branches are
        // stored.
        _defaultClinic.value = clinic
    }

    companion object {
        /**
         * getInstance hands out the instance that PerApplication keeps for the context.
         */
        private val instances = PerApplication(::ClinicRepository)

        @JvmStatic
        fun getInstance(context: Context): ClinicRepository = instances.get(context)
    }
}
