package stubs.server

import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class Contract(@Volatile var status: String, val documents: List<Map<String, String>>)
class Policy(val id: Int, val patientId: Int, val number: String, val company: String, val dateEnd: LocalDate)

/** Service contracts (signed with a phone code), their documents as PDF files, and DMS policies. */
fun ClinicServer.contractRoutes() {
    val contracts = ConcurrentHashMap<Int, Contract>()
    val titles = ConcurrentHashMap<String, String>()
    fun document(title: String, fileName: String) = UUID.randomUUID().toString().let { guid ->
        titles[guid] = title
        mapOf("documentGUID" to guid, "fileName" to fileName, "title" to title)
    }
    // An underage patient's contract comes with the legal representative's consent.
    fun documentsFor(u: UserDataModel) = listOf(document("Договор на оказание медицинских услуг", "contract_${u.PatientId}.pdf")) +
            if (u.age < settings.getValue("MaxAgeForLegalPersonNeeded").toInt())
                listOf(document("Согласие законного представителя", "consent_${u.PatientId}.pdf")) else emptyList()

    val account = accounts.getValue("9001234567")
    val main = account.users.first { it.PatientId == account.mainUserId }
    val wife = account.users.first { it.Role == 1 }
    contracts[main.PatientId] = Contract("Success", listOf(document("Договор на оказание медицинских услуг", "contract_${main.PatientId}.pdf")))
    val policies = listOf(
        Policy(newId(), main.PatientId, "ДМС-0012345", "СК «Надёжная защита»", LocalDate.now().plusYears(1)),
        Policy(newId(), wife.PatientId, "ДМС-0067890", "СК «Здоровье»", LocalDate.now().minusMonths(2)),
    )

    route("contract/status") { r ->
        val id = user(r.int("patientId")).PatientId
        val contract = contracts[id]
        // The clinic has processed a sent contract by the time it is asked about.
        if (contract?.status == "Sent") contract.status = "Success"
        mapOf("status" to contract?.status, "documents" to contract?.documents.orEmpty())
    }
    route("contract/document") { r ->
        val u = user(r.int("patientId"))
        val sections = listOf(
            "Предмет договора" to "Исполнитель оказывает Пациенту платные медицинские услуги по перечню и ценам, действующим на день оказания услуги.",
            "Права и обязанности сторон" to "Исполнитель оказывает услуги качественно и в срок. Пациент сообщает сведения о своём здоровье и соблюдает назначения врача.",
            "Порядок оплаты" to "Пациент оплачивает услуги до их оказания или в день приёма, наличными, картой или по полису ДМС.",
            "Персональные данные" to "Пациент соглашается на обработку своих персональных данных в целях оказания медицинских услуг.",
            "Срок действия" to "Договор вступает в силу с момента подписания кодом из СМС и действует один год с продлением на тот же срок.",
        )
        val body = sections.mapIndexed { i, (head, text) -> "<h4>${i + 1}. $head</h4><p>$text</p>" }.joinToString("")
        mapOf("content" to "<html><body><h3>Договор на оказание медицинских услуг</h3><p>Дата: ${LocalDate.now()}</p>" +
                "<p>Пациент: ${u.FIO()}, дата рождения ${u.birthdateText()}.</p>$body</body></html>")
    }
    route("contract/sign") { r ->
        val id = r.int("patientId")
        val phone = r.str("phone")
        val u = account(phone).users.firstOrNull { it.PatientId == id } ?: throw HttpError(404, "Пользователь не найден")
        checkCode(phone, r.str("code"))
        contracts[id] = Contract("Sent", documentsFor(u))
        mapOf("status" to "Sent")
    }
    route("document/file") { r ->
        val guid = r.str("guid")
        pdf(titles[guid] ?: throw HttpError(404, "Документ не найден"))
    }
    route("dms/policies") { r ->
        val id = user(r.int("patientId")).PatientId
        policies.filter { it.patientId == id }.map {
            mapOf("id" to it.id, "number" to it.number, "company" to it.company, "dateEnd" to it.dateEnd.toString(),
                "active" to !it.dateEnd.isBefore(LocalDate.now()))
        }
    }
}

private val latin = listOf("a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t",
    "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya")

/** A one-page PDF showing the title (in Latin letters: the standard font has no Cyrillic); the exact title is its /Title. */
fun pdf(title: String): ByteArray {
    val text = title.map { c ->
        val l = c.lowercaseChar()
        val t = if (l in 'а'..'я') latin[l - 'а'] else if (l == 'ё') "e" else if (c.code < 127) "$c" else "?"
        if (c.isUpperCase()) t.replaceFirstChar { it.uppercaseChar() } else t
    }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val stream = "BT /F1 16 Tf 50 780 Td ($text) Tj ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        "<< /Title <FEFF${title.map { "%04X".format(it.code) }.joinToString("")}> >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R /Info 6 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.US_ASCII)
}
