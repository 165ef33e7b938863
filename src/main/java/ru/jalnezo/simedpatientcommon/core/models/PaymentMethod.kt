/*
 * Lists payment options, each with a numeric code. Three of them also carry a display title and
 * icon, while None and NoPayment keep an empty title and no icon.
 */
package ru.jalnezo.simedpatientcommon.core.models

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

enum class PaymentMethod(
    val method: Int,
    val title: String = "",
    val icon: Int? = null
) {
    None(0),
    NoPayment(1),
    PayLater(2, "Оплатить в клинике", R.drawable.ic_clinic),
    PayNow(3, "Оплатить онлайн", R.drawable.ic_card),
    PayByDMS(4, "Оплата за счёт ДМС", R.drawable.ic_emr);

    /**
     * Only PayByDMS maps to PaymentType.DMS. Every other option, including None and NoPayment,
     * maps to Person.
     */
    fun toPaymentType(): PaymentType{
        return when(this){
            PayByDMS -> PaymentType.DMS
            else -> PaymentType.Person
        }
    }
}
