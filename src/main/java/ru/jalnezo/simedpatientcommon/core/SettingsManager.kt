/*
 * Keeps clinic options and the signed-in phone in the private "settings" preferences file. Options
 * are stored as strings under each SettingType's name, and an option with nothing stored reads as
 * that type's default.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

/** Clinic settings and the signed-in account, kept in SharedPreferences. */
object SettingsManager {
    private const val PHONE = "account_phone"

    private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun option(context: Context, type: SettingType) =
        prefs(context).getString(type.name, null) ?: type.default

    /**
     * Kotlin's toBoolean gives true only for "true" in any letter case, so any other stored text
     * reads as false.
     */
    @JvmStatic
    fun getBooleanOption(context: Context, type: SettingType) = option(context, type).toBoolean()

    /**
     * Text that is not an integer reads as 0; RegisteringAdditionClients with nothing stored gives
     * 1 from its default.
     */
    @JvmStatic
    fun getIntOption(context: Context, type: SettingType) = option(context, type).toIntOrNull() ?: 0

    /**
     * The keys are stored as given, so a value is found by the getters only when its key equals a
     * SettingType name. The first apply is Kotlin's scope function that puts every pair; the
     * second is the editor's asynchronous save.
     */
    fun setOptions(context: Context, options: Map<String, String>) =
        prefs(context).edit().apply { options.forEach { (k, v) -> putString(k, v) } }.apply()

    fun getPhone(context: Context): String? = prefs(context).getString(PHONE, null)

    fun setPhone(context: Context, phone: String) = prefs(context).edit().putString(PHONE, phone).apply()

    /** Forgets the signed-in account; true when it was cleared. */
    @JvmStatic
    fun logOut(context: Context): Boolean = prefs(context).edit().remove(PHONE).commit()
}
