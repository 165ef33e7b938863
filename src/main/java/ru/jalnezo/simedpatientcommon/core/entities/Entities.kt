/*
 * Plain data holders exchanged with the server and screens; IdentityDocument starts as an empty
 * document of the PassportRF type.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType

data class ServiceKind(val id: Int, val name: String? = null)

data class DocumentData(val content: String)

data class InsurancePolicy(
    val id: Int,
    val number: String,
    val company: String,
    val dateEnd: String,
    val active: Boolean
)

data class IdentityDocument(
    val type: Int = IdentityDocumentType.PassportRF.type,
    val series: String = "",
    val number: String = "",
    val issueDate: String = "",
    val issuedBy: String = ""
) {
    /**
     * Joins the type's title, series and number with spaces and trims the ends; with unknown type
     * 9, series "12" and number "34" the title is empty and the result is "12 34".
     */
    fun asString(): String =
        "${IdentityDocumentType.fromInt(type)?.title ?: ""} $series $number".trim()
}

/** The clinic with its settings (SettingType names to values) and branches. */
data class ClinicModel(
    val clinicId: Int,
    val name: String?,
    val branches: List<BranchDataModel>?,
    val personPolicyLink: String?,
    val paymentRulesLink: String?,
    val settings: Map<String, String>?,
    val signContracts: Boolean = false
)
