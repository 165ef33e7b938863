/*
 * Base of the view models: gives them a handle to the local database and a background coroutine
 * scope.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Creates a new DBHelper on each call; opening the file for the first time creates its tables.
     */
    fun getDb(): SQLiteDatabase = DBHelper(getApplication()).writableDatabase

    // Background work of the view model; cancelled with it.
    fun getScope(): CoroutineScope = CoroutineScope(viewModelScope.coroutineContext + Dispatchers.IO)
}
