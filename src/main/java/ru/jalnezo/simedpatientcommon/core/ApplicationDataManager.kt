/*
 * Gives the absolute path of the app's private files directory; each getInstance call makes a new
 * wrapper around the application context.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context

class ApplicationDataManager private constructor(private val context: Context) {
    fun getFilesDir(): String = context.filesDir.absolutePath

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ApplicationDataManager(context.applicationContext)
    }
}
