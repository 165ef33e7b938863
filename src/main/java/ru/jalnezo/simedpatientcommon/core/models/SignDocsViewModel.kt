package ru.jalnezo.simedpatientcommon.core.models

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The document signing dialog of the activity. In active user mode (booking) it acts for the
 * active user, otherwise (profile) for the current user.
 */
class SignDocsViewModel : ViewModel() {
    private val _showSignDocsDialog = MutableStateFlow(false)
    val showSignDocsDialog: StateFlow<Boolean> = _showSignDocsDialog.asStateFlow()
    private val _activeUserMode = MutableStateFlow(false)
    val activeUserMode: StateFlow<Boolean> = _activeUserMode.asStateFlow()

    /** Switching the mode drops a signing request left open by the other screen. */
    fun setActiveUserMode(active: Boolean) {
        if (_activeUserMode.value != active) _showSignDocsDialog.value = false
        _activeUserMode.value = active
    }

    fun onSignRequest() {
        _showSignDocsDialog.value = true
    }

    fun setShowSignDocsDialog(show: Boolean) {
        _showSignDocsDialog.value = show
    }
}
