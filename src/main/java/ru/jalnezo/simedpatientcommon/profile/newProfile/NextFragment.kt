package ru.jalnezo.simedpatientcommon.profile.newProfile

/** Goes on with a flow for the chosen patient. */
interface NextFragment {
    fun startNextFragment(patientId: Int)
}
