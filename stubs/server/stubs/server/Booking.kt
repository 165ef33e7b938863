package stubs.server

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap

class BookingLine(val servId: Int, val count: Int)
class BookingRequest(val clinicId: Int, val patientId: Int, val workerId: Int?, val date: String?, val times: List<String>?, val services: List<BookingLine>?)

class BookedRecord(val idr: Int, val request: BookingRequest, val paymentType: Int) {
    var paymentMethod = 0
}

/** Free times, the basket, records and their confirmation, booking statistics and the billing stand-in. */
fun ClinicServer.bookingRoutes() {
    val taken = ConcurrentHashMap.newKeySet<String>() // "workerId|yyyy-MM-dd|HH:mm"
    val records = ConcurrentHashMap<Int, BookedRecord>()
    val orders = ConcurrentHashMap<Int, Int>() // orderId -> idr

    // Working hours: Mon-Fri 9:00-18:00, Sat 10:00-14:00 in half-hour slots; none in the past.
    fun slots(date: LocalDate): List<String> {
        val (from, to) = when (date.dayOfWeek) {
            DayOfWeek.SUNDAY -> return emptyList()
            DayOfWeek.SATURDAY -> 10 to 14
            else -> 9 to 18
        }
        return generateSequence(LocalTime.of(from, 0)) { it.plusMinutes(30) }.takeWhile { it < LocalTime.of(to, 0) }
            .filter { LocalDateTime.of(date, it).isAfter(LocalDateTime.now()) }.map { it.toString() }.toList()
    }
    fun free(workerId: Int, date: LocalDate) = slots(date).filter { "$workerId|$date|$it" !in taken }
    fun checkClinic(id: Int) {
        if (id != clinicId) throw HttpError(404, "Клиника не найдена")
    }
    fun checkPlace(r: Request) {
        checkClinic(r.int("clinicId"))
        if (branches.none { it.branchId == r.int("branchId") }) throw HttpError(404, "Филиал не найден")
    }
    fun day(date: String?) = runCatching { LocalDate.parse(date) }.getOrElse { throw HttpError(400, "Неверная дата") }
    fun record(r: Request) = records[r.int("idr")] ?: throw HttpError(404, "Запись не найдена")

    // The next two weeks' days with a free time.
    route("schedule/days") { r ->
        checkPlace(r)
        (0L until 14L).map { LocalDate.now().plusDays(it) }.filter { free(r.int("workerId"), it).isNotEmpty() }.map { it.toString() }
    }
    route("schedule") { r ->
        checkPlace(r)
        free(r.int("workerId"), day(r.str("date"))).map {
            mapOf("time_start" to it, "time_end" to LocalTime.parse(it).plusMinutes(30).toString())
        }
    }
    // Discount: 10% off every unit after the first.
    route("basket") { r ->
        val basket = r.body(BookingRequest::class.java)
        checkClinic(basket.clinicId)
        val prices = services.associate { it.id to it.price }
        var units = 0
        var total = 0.0
        var due = 0.0
        val lines = basket.services.orEmpty().map { line ->
            val price = prices[line.servId] ?: throw HttpError(404, "Услуга не найдена")
            repeat(line.count) {
                total += price
                due += if (units++ == 0) price else price * 0.9
            }
            mapOf("servId" to line.servId, "price" to price, "count" to line.count)
        }
        mapOf("sumTotal" to Math.round(total * 100) / 100.0, "sumDiscount" to Math.round(due * 100) / 100.0, "services" to lines)
    }
    // Takes the chosen times of the worker; a visit without time takes none.
    route("record/create") { r ->
        val request = r.body(BookingRequest::class.java)
        checkPlace(r)
        user(request.patientId)
        val times = request.times.orEmpty()
        synchronized(taken) {
            if (times.isNotEmpty()) {
                val workerId = request.workerId ?: throw HttpError(400, "Нет параметра workerId")
                val date = day(request.date)
                times.forEach {
                    if ("$workerId|$date|$it" in taken) throw HttpError(409, "Это время уже занято")
                    if (it !in slots(date)) throw HttpError(400, "Нет приёма в это время")
                }
                times.forEach { taken += "$workerId|$date|$it" }
            }
        }
        val idr = newId()
        records[idr] = BookedRecord(idr, request, r.int("paymentType"))
        mapOf("idr" to idr)
    }
    route("record/confirm") { r ->
        val record = record(r)
        record.paymentMethod = r.int("paymentMethod")
        mapOf("idr" to record.idr, "paymentMethod" to record.paymentMethod)
    }
    // Records booked from a promotion or a notification message, counted by id.
    route("statistics/promotion") { r -> mapOf("count" to count("promotionRecord:${r.int("promotionId")}")) }
    route("statistics/notification") { r -> mapOf("count" to count("notificationRecord:${r.int("messageId")}")) }

    // Billing stand-in: an order per request, never paid.
    route("payment/order") { r ->
        val record = record(r)
        if (record.request.patientId != r.int("patientId")) throw HttpError(403, "Запись другого пациента")
        val orderId = newId()
        orders[orderId] = record.idr
        mapOf("orderId" to orderId, "url" to "http://127.0.0.1:$port/payment/page?orderId=$orderId", "paid" to false)
    }
    route("payment/page") { r ->
        val idr = orders[r.int("orderId")] ?: throw HttpError(404, "Заказ не найден")
        "<html><body><h1>Оплата записи №$idr</h1><p>Стенд банка: оплата не проводится.</p></body></html>"
    }
}
