/*
 * Codes shared with the server. Where an enum has fromInt, it looks the code up among the
 * constants and gives null for a code none of them has.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ActionStatus { Sent, Success, Error, InternalError, Invalid }

enum class AddUserMode(val type: Int) {
    Blocked(0), Allowed(1), Underage(2);

    companion object {
        fun fromInt(type: Int) = entries.firstOrNull { it.type == type }
    }
}

enum class FamilyRole(val type: Int, val text: String) {
    Other(0, "Другое"),
    Spouse(1, "Супруг(а)"),
    Child(2, "Сын/дочь"),
    Parent(3, "Отец/мать"),
    Sibling(4, "Брат/сестра"),
    Grandchild(5, "Внук/внучка"),
    Grandparent(6, "Дедушка/бабушка");

    companion object {
        fun fromInt(type: Int?) = entries.firstOrNull { it.type == type }
        /**
         * Other is filtered out before sorting and appended afterwards, so it always comes last
         * after the others ordered by their text.
         */
        val sortedOptions = entries.filter { it != Other }.sortedBy { it.text } + Other
        /**
         * A fixed order, not sorted.
         */
        val sortedUnderageOptions = listOf(Child, Grandchild, Sibling, Other)
    }
}

enum class IdentityDocumentType(val type: Int, val title: String) {
    PassportRF(1, "Паспорт РФ");

    companion object {
        fun fromInt(type: Int) = entries.firstOrNull { it.type == type }
    }
}

enum class PaymentType(val type: Int) { Person(1), DMS(2) }

/** Clinic settings loaded from the server; default is the value before the clinic is loaded. */
enum class SettingType(val default: String) {
    /**
     * The constant names are the preference keys that SettingsManager reads, so renaming one loses
     * its stored value.
     */
    UseDMSPolicies("false"),
    RegisteringAdditionClients("1"),
    MaxAgeForLegalPersonNeeded("18")
}
