package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.network.Api

/** The bank's payment order of a record. */
data class PaymentOrder(val url: String)

/** The online payment the user agreed to: the record's order and the intent opening its page. */
class UserConsentViewModel(application: Application) : BaseViewModel(application) {
    /** Opens the order's payment page; null until the order exists. */
    var paymentIntent: Intent? = null
        private set

    fun reset() {
        paymentIntent = null
    }

    /** Orders the record's payment (server `payment/order`); a failed order leaves no intent. */
    suspend fun createInternetReceptionOrder(user: UserDataModel, idr: Int) {
        paymentIntent = null
        val body = mapOf("idr" to idr, "patientId" to user.PatientId)
        runCatching { withContext(Dispatchers.IO) { Api.post<PaymentOrder>(getApplication(), "payment/order", body) } }
            .onSuccess { paymentIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it.url)) }
    }
}
