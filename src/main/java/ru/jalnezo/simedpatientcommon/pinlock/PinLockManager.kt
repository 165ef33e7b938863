package ru.jalnezo.simedpatientcommon.pinlock

import android.content.Context

/** Remembers when the user was last active, so the PIN lock knows how long the app was away. */
class PinLockManager private constructor(private val context: Context) {
    fun updateLastActive() = context.getSharedPreferences("pinlock", Context.MODE_PRIVATE)
        .edit().putLong("last_active", System.currentTimeMillis()).apply()

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = PinLockManager(context.applicationContext)
    }
}
