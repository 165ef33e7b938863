package ru.jalnezo.simedpatientcommon.core.helpers

import android.content.Context

/** One instance per application; a new application (as in tests) gets a new one. */
class PerApplication<T : Any>(private val create: (Context) -> T) {
    private var app: Context? = null
    private lateinit var instance: T

    @Synchronized
    fun get(context: Context): T {
        val app = context.applicationContext
        if (app !== this.app) {
            instance = create(app)
            this.app = app
        }
        return instance
    }
}
