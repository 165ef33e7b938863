package stubs.server

import java.util.Base64

class PromotionItem(val itemId: Int, val hazImage: Boolean, val header: String?, val text: String?)

/** A promotion of the seed (link: a path on this server); content is the advertising page, forPatients limits it to the account's users with a barcode. */
class PromotionSeed(val id: Int, val title: String, val contentType: Int, val link: String? = null, val allowRecord: Boolean = false,
                    val items: List<PromotionItem> = emptyList(), val content: String? = null, val forPatients: Boolean = false)

/** The clinic's promotions: the strip per clinic and barcode, banners and story pictures, pages, show statistics. */
fun ClinicServer.promotionRoutes() {
    val promotions = listOf(
        PromotionSeed(1, "Скидка 10% на анализы", 1, link = "promotion/content?clinicId=$clinicId&id=1",
            content = "<p>Скидка 10% на все анализы по будням до 10:00.</p>"),
        PromotionSeed(2, "Check-up за один день", 2,
            content = "<p>Полное обследование за один визит: анализы, УЗИ и приём терапевта.</p>"),
        PromotionSeed(3, "Здоровое сердце", 3, allowRecord = true, items = listOf(
            PromotionItem(31, true, "Проверьте сердце", "ЭКГ и консультация кардиолога за один визит."),
            PromotionItem(32, false, "Когда идти к врачу", "Одышка, отёки, боль в груди — повод записаться."),
            PromotionItem(33, true, "Скидка 15%", "При записи через приложение."),
        )),
        PromotionSeed(4, "Бонусы для пациентов клиники", 0, forPatients = true),
    )
    fun colour(id: Int) = java.awt.Color.HSBtoRGB(id * 0.17f % 1, 0.6f, 0.8f)
    fun find(id: Int) = promotions.firstOrNull { it.id == id } ?: throw HttpError(404, "Акция не найдена")
    fun json(p: PromotionSeed, banner: ByteArray?) = mapOf("id" to p.id, "title" to p.title, "contentType" to p.contentType,
        "link" to p.link?.let { "http://127.0.0.1:$port/$it" }, "allowRecord" to p.allowRecord, "items" to p.items, "bannerImage" to banner?.let { Base64.getEncoder().encodeToString(it) })
    // The strip without banners; promotions for patients only when the barcode is one of the phone's account.
    route("promotions") { r ->
        val patient = r.json()["barcode"]?.asString in account(r.str("phone")).users.mapNotNull { barcodes[it.PatientId] }
        mapOf("promotions" to if (r.int("medorgId") != clinicId) emptyList() else
            promotions.filter { patient || !it.forPatients }.map { json(it, null) })
    }
    route("promotion") { r ->
        if (r.int("clinicId") != clinicId) throw HttpError(404, "Клиника не найдена")
        find(r.int("id")).let { json(it, ClinicServer.png(colour(it.id), 320, 120)) }
    }
    route("promotion/item/image") { r ->
        val id = r.int("itemId")
        if (promotions.none { p -> p.items.any { it.itemId == id && it.hazImage } }) throw HttpError(404, "Изображение не найдено")
        ClinicServer.png(colour(id), 360, 640)
    }
    route("promotion/content") { r ->
        val p = find(r.int("id"))
        "<html><body><h2>${p.title}</h2>${p.content ?: throw HttpError(404, "Нет страницы акции")}</body></html>"
    }
    route("statistics/promotionShow") { r -> mapOf("count" to count("promotionShow:${find(r.int("promotionId")).id}")) }
}
