/*
 * Documents attached to a reception and their download state, which starts as Unknown; the state
 * is stored by ordinal in reception_documents.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception

enum class ReceptionDocumentStatus { Unknown, Loading, Success, Error }

data class ReceptionDocumentEntity(
    val documentGUID: String,
    val fileName: String,
    val title: String,
    val status: ReceptionDocumentStatus = ReceptionDocumentStatus.Unknown
)
