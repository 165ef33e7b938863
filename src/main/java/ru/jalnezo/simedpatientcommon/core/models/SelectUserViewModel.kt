package ru.jalnezo.simedpatientcommon.core.models

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Asks the host to show SelectUserDialog; request is null while no dialog is wanted. */
class SelectUserViewModel : ViewModel() {
    data class Request(val mainUserMode: Boolean, val preselectCurrent: Boolean)

    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request.asStateFlow()

    fun showSelectUser(mainUserMode: Boolean, preselectCurrent: Boolean) {
        _request.value = Request(mainUserMode, preselectCurrent)
    }

    fun dismiss() {
        _request.value = null
    }
}
