/*
 * Reads and writes one status per document GUID in the reception_documents table of the given
 * database; insert-or-replace means a GUID keeps only its latest status.
 */
package ru.jalnezo.simedpatientcommon.core.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus

/** The download state of each reception document, by its GUID. */
class ReceptionRecordDocumentsDBHelper(private val db: SQLiteDatabase) {
    /**
     * The status is stored as the enum's ordinal, so the order of the ReceptionDocumentStatus
     * constants is part of the stored data; a GUID with no row gives null.
     */
    fun getDocumentStatus(guid: String): ReceptionDocumentStatus? =
        db.query("reception_documents", arrayOf("status"), "guid = ?", arrayOf(guid), null, null, null)
            .use { if (it.moveToFirst()) ReceptionDocumentStatus.entries[it.getInt(0)] else null }

    fun setDocumentStatus(guid: String, status: ReceptionDocumentStatus) {
        db.insertWithOnConflict("reception_documents", null, ContentValues().apply {
            put("guid", guid)
            put("status", status.ordinal)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
