// Stand-in for the clinic's server: a small HTTP server on this machine that loads a seed and
// computes every answer from the request. Sign-in, phone codes and billing are plain stand-ins.
// Run alone: mvn -q test-compile exec:java -Dexec.mainClass=stubs.server.ClinicServer -Dexec.classpathScope=test
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.random.Random
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class HttpError(val code: Int, message: String) : Exception(message)

class Request(val path: String, val query: Map<String, String>, val body: String) {
    fun str(key: String): String = query[key] ?: json()[key]?.takeUnless { it.isJsonNull }?.asString
        ?: throw HttpError(400, "Нет параметра $key")

    fun int(key: String): Int = str(key).toIntOrNull() ?: throw HttpError(400, "Неверный параметр $key")

    fun json(): JsonObject = if (body.isBlank()) JsonObject() else ClinicServer.gson.fromJson(body, JsonObject::class.java)

    fun <T> body(type: Class<T>): T = ClinicServer.gson.fromJson(body, type)
}

class Account(val phone: String, var mainUserId: Int?, val users: MutableList<UserDataModel>)

class ClinicServer(var port: Int = 8765) {
    private val routes = HashMap<String, (Request) -> Any?>()
    private var server: HttpServer? = null
    private var nextId = 1000

    val clinicId = 1
    val settings = mutableMapOf(
        "UseDMSPolicies" to "true",
        "OnlinePayment" to "true",
        "RegisteringAdditionClients" to "1",
        "MaxAgeForLegalPersonNeeded" to "18",
    )
    val branches = listOf(
        branch(1, "Клиника на Садовой", "ул. Садовая, 12", "+74951234567\n+74951234568", "Пн-Пт 8:00-20:00\\nСб 9:00-15:00", "Взрослое и детское отделения", "sadovaya@clinic.test", 55.7558, 37.6173),
        branch(2, "Клиника на Лесной", "ул. Лесная, 5", "+74957654321", "Пн-Сб 9:00-21:00", " ", null, 55.7812, 37.5920),
        branch(3, "Пункт забора анализов", "пр. Мира, 40", null, null, null, null, 0.0, 0.0),
    )
    val accounts = ConcurrentHashMap<String, Account>()
    val barcodes = ConcurrentHashMap<Int, String>()

    /** Requests counted by name, e.g. "promotionShow:1". */
    val statistics = ConcurrentHashMap<String, Int>()

    /** The last phone code made for each phone. */
    val codes = ConcurrentHashMap<String, String>()

    /** Seconds before the next code may be requested; codes come by SMS or, if false, by a call. */
    var codeBlockSecs = 30
    var codeBySms = true

    init {
        val main = user("Иван", "Петров", "Сергеевич", "M", "1985-04-12", null, true)
        accounts["9001234567"] = Account("9001234567", main.PatientId, mutableListOf(
            main,
            user("Анна", "Петрова", "Викторовна", "W", "1988-09-30", 1, true),
            user("Миша", "Петров", "Иванович", "M", "2015-02-01", 2, false),
        ))
        barcodes[main.PatientId] = "2000000000011"
        barcodes[main.PatientId + 1] = "2000000000028"
        coreRoutes()
        contractRoutes()
        promotionRoutes()
        bookingRoutes()
        profileRoutes()
        catalogueRoutes()
    }

    fun route(path: String, handler: (Request) -> Any?) {
        routes[path] = handler
    }

    fun newId() = synchronized(this) { nextId++ }

    fun count(name: String) = statistics.merge(name, 1, Int::plus)

    /** A fresh 4-digit code for the phone, printed and kept for tests. */
    fun makeCode(phone: String): String = String.format("%04d", Random.nextInt(10000)).also {
        codes[phone] = it
        println("Код для $phone: $it")
    }

    /** Checks the code last made for the phone; a used code is gone. */
    fun checkCode(phone: String, code: String) {
        if (codes[phone] != code) throw HttpError(400, "Неверный код")
        codes.remove(phone)
    }

    fun account(phone: String) = accounts[phone] ?: throw HttpError(404, "Аккаунт не найден")

    fun user(patientId: Int) = accounts.values.flatMap { it.users }.firstOrNull { it.PatientId == patientId }
        ?: throw HttpError(404, "Пользователь не найден")

    fun user(name: String, surname: String, patronymic: String, gender: String, birthdate: String, role: Int?, authorized: Boolean) =
        UserDataModel().apply {
            PatientId = newId(); Name = name; Surname = surname; Patronymic = patronymic; Gender = gender
            Birthdate = birthdate; Role = role; IsAuthorized = authorized; Phone = "9001234567"
        }

    private fun branch(id: Int, name: String, address: String?, phone: String?, period: String?, description: String?, email: String?, lat: Double, lon: Double) =
        BranchDataModel().apply {
            branchId = id; medorgId = clinicId; this.name = name; this.address = address; this.phone = phone
            working_period = period; this.description = description; this.email = email; latitude = lat; longitude = lon
        }

    private fun coreRoutes() {
        route("clinic") { r ->
            if (r.int("clinicId") != clinicId) throw HttpError(404, "Клиника не найдена")
            mapOf("clinicId" to clinicId, "name" to "Клиника здоровья", "branches" to branches, "settings" to settings,
                "personPolicyLink" to "http://127.0.0.1:$port/policy", "paymentRulesLink" to "http://127.0.0.1:$port/payment-rules", "signContracts" to true)
        }
        // Sign-in stand-in: the seed's account signs in without a code.
        route("signin") { mapOf("phone" to accounts.keys.minOrNull()) }
        route("account") { r -> accountJson(r.str("phone")) }
        // Phone codes stand-in: a new code per request, printed (see makeCode).
        route("phone/code") { r ->
            makeCode(r.str("phone"))
            mapOf("sms" to codeBySms, "blockedSecs" to codeBlockSecs)
        }
        route("account/main") { r ->
            val account = account(r.str("phone"))
            val id = r.int("patientId")
            if (account.users.none { it.PatientId == id }) throw HttpError(404, "Пользователь не найден")
            if (barcodes[id] == null) throw HttpError(409, "Пользователь не подтверждён в клинике")
            account.mainUserId = id
            accountJson(account.phone)
        }
    }

    fun accountJson(phone: String): Map<String, Any?> {
        val account = accounts[phone]
        val users = account?.users.orEmpty()
        return mapOf("phone" to phone, "mainUserId" to account?.mainUserId, "users" to users,
            "barcodes" to users.mapNotNull { u -> barcodes[u.PatientId]?.let { mapOf("patientId" to u.PatientId, "clinicId" to clinicId, "barcode" to it) } })
    }

    fun start(): ClinicServer {
        System.setProperty("java.awt.headless", "true")
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { handle(it) }
            start()
        }
        port = server!!.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        var code = 200
        val result = try {
            val handler = routes[path] ?: throw HttpError(404, "Нет метода $path")
            handler(Request(path, query, ex.requestBody.readBytes().toString(Charsets.UTF_8)))
        } catch (e: HttpError) {
            code = e.code
            mapOf("error" to e.message)
        } catch (e: Exception) {
            code = 500
            mapOf("error" to e.toString())
        }
        val (type, bytes) = when (result) {
            is ByteArray -> (if (result.take(4) == "%PDF".toByteArray().toList()) "application/pdf" else "image/png") to result
            is String -> "text/html; charset=utf-8" to result.toByteArray()
            else -> "application/json; charset=utf-8" to gson.toJson(result).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        val gson = Gson()

        /** A plain solid-colour PNG placeholder. */
        fun png(rgb: Int, width: Int = 64, height: Int = 64): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, width, height); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ClinicServer(args.firstOrNull()?.toInt() ?: 8765).start()
            println("Clinic server stand-in on http://127.0.0.1:${server.port}/")
        }
    }
}
