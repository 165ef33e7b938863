/*
 * Contract for submitting a ConfirmRecordRequest, with no result returned to callers.
 */
package ru.jalnezo.simedpatientcommon.notifications.repository

import ru.jalnezo.simedpatientcommon.notifications.models.ConfirmRecordRequest

interface NotificationDialogRepository {
    fun sendConfirmRecord(model: ConfirmRecordRequest)
}
