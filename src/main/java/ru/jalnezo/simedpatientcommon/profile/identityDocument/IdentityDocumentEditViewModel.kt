/*
 * Holds the document form as Compose state, so composables that read a field recompose when it
 * changes. init overwrites every field and clears all marks. validate sets the marks and reports
 * success. identityDocument assembles the result from the current values. An invalid issue date
 * becomes an empty string there, so validate is meant to run before the result is read.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/** The passport fields being edited; issueDate holds the typed digits ddMMyyyy. */
class IdentityDocumentEditViewModel : ViewModel() {
    /**
     * Stays PassportRF until init runs. It is used only for the type code in identityDocument.
     */
    private var type = IdentityDocumentType.PassportRF
    /**
     * The form values are backed by mutableStateOf, so edits made here or from the UI trigger
     * recomposition.
     */
    var series by mutableStateOf("")
    var number by mutableStateOf("")
    var issueDate by mutableStateOf("")
    var issuedBy by mutableStateOf("")
    /**
     * validate sets these flags. init or the editor's onValueChange for the same field clears
     * them.
     */
    var isSeriesInvalid by mutableStateOf(false)
    var isNumberInvalid by mutableStateOf(false)
    var isIssueDateInvalid by mutableStateOf(false)
    var isIssuedByInvalid by mutableStateOf(false)

    fun init(document: IdentityDocument?, type: IdentityDocumentType) {
        this.type = type
        series = document?.series.orEmpty()
        number = document?.number.orEmpty()
        // A missing or empty date gives "". Otherwise the reformatted date is reduced to its
        // digits, matching the shape of typed input.
        issueDate = document?.issueDate?.takeIf { it.isNotEmpty() }?.let { DateUtils.reformatDate(it).filter(Char::isDigit) }.orEmpty()
        issuedBy = document?.issuedBy.orEmpty()
        // All flags are cleared so marks from an earlier document do not carry over.
        isSeriesInvalid = false; isNumberInvalid = false; isIssueDateInvalid = false; isIssuedByInvalid = false
    }

    /**
     * Built afresh on every read. issueDate goes through validateDate, and null becomes "".
     */
    val identityDocument: IdentityDocument
        get() = IdentityDocument(type.type, series, number, DateUtils.validateDate(issueDate).orEmpty(), issuedBy.trim())

    /** Series 4 digits, number 6 digits, a real past issue date, issuer given; marks the wrong fields. */
    fun validate(): Boolean {
        // Regex.matches needs the whole string to match, so "1234" passes while "12345" and "12a4"
        // fail.
        isSeriesInvalid = !Regex("\\d{4}").matches(series)
        isNumberInvalid = !Regex("\\d{6}").matches(number)
        // A null from validateDate means the digits do not form an accepted date.
        isIssueDateInvalid = DateUtils.validateDate(issueDate) == null
        // isBlank rejects a value made only of spaces.
        isIssuedByInvalid = issuedBy.isBlank()
        // All four flags are assigned before the result, so every wrong field is marked, not only
        // the first.
        return !(isSeriesInvalid || isNumberInvalid || isIssueDateInvalid || isIssuedByInvalid)
    }
}
