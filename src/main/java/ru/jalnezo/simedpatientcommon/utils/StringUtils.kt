package ru.jalnezo.simedpatientcommon.utils

object StringUtils {
    fun createNumericInputFilter(maxLen: Int): (String) -> String = { numericInputFilter(it, maxLen) }

    /** Digits only, cut to maxLen. */
    fun numericInputFilter(s: String, maxLen: Int): String = s.filter { it.isDigit() }.take(maxLen)

    /** Letters, spaces and hyphens only. */
    fun letterInputFilter(s: String): String = s.filter { it.isLetter() || it == ' ' || it == '-' }

    /** true for a male Russian patronymic, false for a female one, null when the ending tells nothing. */
    fun isMalePatronymic(s: String): Boolean? {
        val p = s.trim().lowercase()
        return when {
            p.endsWith("ич") || p.endsWith("оглы") -> true
            p.endsWith("на") || p.endsWith("кызы") -> false
            else -> null
        }
    }
}
