package ru.jalnezo.simedpatientcommon.core.helpers

import android.content.Context
import java.util.WeakHashMap

/**
 * One instance per application; a new application (as in tests) gets a new one, and a late call
 * from an earlier application never replaces the current application's instance.
 */
class PerApplication<T : Any>(private val create: (Context) -> T) {
    private val instances = WeakHashMap<Context, T>()

    @Synchronized
    fun get(context: Context): T = context.applicationContext.let { app -> instances.getOrPut(app) { create(app) } }
}
