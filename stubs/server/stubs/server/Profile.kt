package stubs.server

import java.time.LocalDate
import java.time.Period
import java.util.concurrent.ConcurrentHashMap
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

// Profile: family members added, re-roled and deleted, account deletion by phone code, the
// personal-data consent, identity documents with SNILS.

private fun age(birthdate: String?): Int? =
    runCatching { LocalDate.parse(birthdate!!.take(10)) }.getOrNull()?.takeIf { !it.isAfter(LocalDate.now()) }
        ?.let { Period.between(it, LocalDate.now()).years }

private fun escape(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** SNILS control number: the first nine digits weighted 9..1, the sum modulo 101, its last two digits. */
private fun snilsValid(iian: String) = Regex("\\d{11}").matches(iian) &&
    iian.take(9).mapIndexed { i, c -> c.digitToInt() * (9 - i) }.sum() % 101 % 100 == iian.takeLast(2).toInt()

private fun documentErrors(d: IdentityDocument?, iian: String): List<String> {
    val date = runCatching { LocalDate.parse(d?.issueDate) }.getOrNull()
    return listOfNotNull(
        "Серия паспорта: 4 цифры".takeIf { d?.series?.matches(Regex("\\d{4}")) != true },
        "Номер паспорта: 6 цифр".takeIf { d?.number?.matches(Regex("\\d{6}")) != true },
        "Неверная дата выдачи".takeIf { date == null || date.isAfter(LocalDate.now()) || date.year < 1900 },
        "Не указано, кем выдан паспорт".takeIf { d?.issuedBy.isNullOrBlank() },
        "Неверный СНИЛС".takeIf { iian.isNotEmpty() && !snilsValid(iian) },
    )
}

fun ClinicServer.profileRoutes() {
    // Identity document and SNILS by patientId; the seed's wife has a passport.
    val documents = ConcurrentHashMap<Int, Pair<IdentityDocument, String>>()
    accounts["9001234567"]?.users?.getOrNull(1)?.let {
        documents[it.PatientId] = IdentityDocument(1, "4510", "123456", "2008-10-15", "ОВД района Садовый г. Москвы") to ""
    }

    fun accountOf(patientId: Int) = accounts.values.firstOrNull { a -> a.users.any { it.PatientId == patientId } }
        ?: throw HttpError(404, "Пользователь не найден")

    fun forget(patientId: Int) {
        barcodes.remove(patientId)
        documents.remove(patientId)
    }

    // A family member (or, on an account without one, the main user) from AddProfile.
    route("users/add") { r ->
        val account = account(r.str("phone"))
        val main = r.str("main").toBoolean()
        val user = ClinicServer.gson.fromJson(r.json()["user"], UserDataModel::class.java) ?: throw HttpError(400, "Нет данных пользователя")
        if (user.Surname.isNullOrBlank() || user.Name.isNullOrBlank() || user.Gender.isNullOrBlank())
            throw HttpError(400, "Не заполнены ФИО или пол")
        val age = age(user.Birthdate) ?: throw HttpError(400, "Неверная дата рождения")
        if (main) {
            if (account.mainUserId != null) throw HttpError(409, "Основной пользователь уже зарегистрирован")
            user.Phone = account.phone
            user.Role = null
        } else {
            if (account.mainUserId == null) throw HttpError(409, "Сначала зарегистрируйте основного пользователя")
            when (settings["RegisteringAdditionClients"]) {
                "0" -> throw HttpError(403, "Добавление пользователей запрещено")
                "2" -> if (age >= (settings["MaxAgeForLegalPersonNeeded"]?.toIntOrNull() ?: 18))
                    throw HttpError(400, "Пользователь должен быть несовершеннолетним")
            }
        }
        user.PatientId = newId()
        user.IsAuthorized = main
        account.users += user
        if (main) account.mainUserId = user.PatientId
        mapOf("patientId" to user.PatientId)
    }
    route("users/role") { r ->
        val id = r.int("patientId")
        val role = FamilyRole.fromInt(r.int("role")) ?: throw HttpError(400, "Неизвестная роль")
        if (accountOf(id).mainUserId == id) throw HttpError(400, "У основного пользователя нет роли")
        user(id).Role = role.type
        mapOf("patientId" to id, "role" to role.type)
    }
    route("users/delete") { r ->
        val id = r.int("patientId")
        val account = accountOf(id)
        if (account.mainUserId == id) throw HttpError(409, "Основного пользователя удалить нельзя")
        account.users.removeIf { it.PatientId == id }
        forget(id)
        accountJson(account.phone)
    }
    // Deletes the profile: the account keeps its phone, so a main user can be registered again.
    route("account/delete") { r ->
        val account = account(r.str("phone"))
        checkCode(account.phone, r.str("code"))
        account.users.forEach { forget(it.PatientId) }
        account.users.clear()
        account.mainUserId = null
        accountJson(account.phone)
    }
    route("agreement/personal") { r ->
        val u = r.body(UserDataModel::class.java) ?: throw HttpError(400, "Нет данных пользователя")
        if (u.Surname.isNullOrBlank() || u.Name.isNullOrBlank()) throw HttpError(400, "Не заполнены ФИО")
        val birth = runCatching { LocalDate.parse(u.Birthdate) }.getOrNull() ?: throw HttpError(400, "Неверная дата рождения")
        "<html><body><h3>Согласие на обработку персональных данных</h3><p>Я, ${escape(u.FIO())}, " +
            "${"%02d.%02d.%d".format(birth.dayOfMonth, birth.monthValue, birth.year)} г.р., даю согласие медицинской " +
            "организации на обработку моих персональных данных для оказания медицинских услуг.</p></body></html>"
    }
    route("identityDoc") { r ->
        val id = r.int("patientId")
        user(id)
        val stored = documents[id]
        mapOf("document" to stored?.first, "iian" to stored?.second, "status" to stored?.let { "Success" })
    }
    route("identityDoc/save") { r ->
        val id = r.int("patientId")
        user(id)
        val document = ClinicServer.gson.fromJson(r.json()["document"], IdentityDocument::class.java)
        val iian = r.json()["iian"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val errors = documentErrors(document, iian)
        if (errors.isNotEmpty()) return@route mapOf("status" to "Invalid", "error" to errors.joinToString("; "))
        documents[id] = document to iian
        mapOf("status" to "Success")
    }
}
