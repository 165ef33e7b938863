package ru.jalnezo.simedpatientcommon.utils

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object DateUtils {
    private val typed = DateTimeFormatter.ofPattern("ddMMuuuu").withResolverStyle(ResolverStyle.STRICT)

    /** "yyyy-MM-dd", with or without a time after it, to "dd.MM.yyyy"; anything else as it came. */
    fun reformatDate(date: String): String = runCatching {
        LocalDate.parse(date.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrDefault(date)

    /**
     * The typed date ddMMyyyy in [format], or null when it is no real day, lies in the future or
     * before 1900. strict takes only the 8 digits; otherwise separators such as "01.02.1990" are dropped first.
     */
    fun validateDate(date: String, format: String = "yyyy-MM-dd", strict: Boolean = true): String? {
        val digits = if (strict) date else date.filter { it.isDigit() }
        if (digits.length != 8 || !digits.all { it.isDigit() }) return null
        val day = runCatching { LocalDate.parse(digits, typed) }.getOrNull() ?: return null
        if (day.year < 1900 || day.isAfter(LocalDate.now())) return null
        return day.format(DateTimeFormatter.ofPattern(format))
    }
}
