/*
 * Sends blocking HTTP requests to the clinic's server with HttpURLConnection. bytes does one
 * request and returns the raw body, call parses that body with Gson into a given Type, and get and
 * post capture the Type from a reified T. A non-null body makes the request a JSON POST; without a
 * body it is a GET. Any status of 400 or more becomes an ApiException, and connection problems
 * come out as the IOException the connection throws.
 */
package ru.jalnezo.simedpatientcommon.core.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import ru.jalnezo.simedpatientcommon.R

/** An error answer of the clinic's server, with its message. */
class ApiException(message: String) : IOException(message)

/**
 * Blocking JSON calls to the clinic's server, whose address is the server_address setting (the
 * system property of that name, when set, overrides the resource). Call them off the main thread.
 */
object Api {
    /**
     * One Gson instance is shared for encoding request bodies and decoding answers.
     */
    val gson = Gson()

    /** "path?k=v&..." with the values URL-encoded. */
    @JvmStatic
    fun path(path: String, vararg query: Pair<String, Any?>) = path + query.joinToString("&", "?") {
        "${it.first}=${URLEncoder.encode(it.second?.toString() ?: "", "UTF-8")}"
    }

    /**
     * Returns the whole body in memory and disconnects before returning or throwing.
     */
    @JvmStatic
    fun bytes(context: Context, path: String, body: Any? = null): ByteArray {
        // The server_address system property wins over the resource, and path is appended to the
        // base as is, query included.
        val url = URL((System.getProperty("server_address") ?: context.getString(R.string.server_address)) + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            // Connection timeout 10 s, read timeout 20 s, in milliseconds.
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            // With no body the connection keeps its default method, GET.
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            if (conn.responseCode >= 400) {
                val text = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                // Expects a JSON object with a string "error"; any other body, or an empty one,
                // falls back to the generic text with the status code.
                val message = runCatching { gson.fromJson(text, JsonObject::class.java).get("error").asString }
                throw ApiException(message.getOrNull() ?: "Ошибка сервера ${conn.responseCode}")
            }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs after the body is read and also when anything above throws.
            conn.disconnect()
        }
    }

    @JvmStatic
    fun <T> call(context: Context, path: String, body: Any?, type: Type): T =
        gson.fromJson(bytes(context, path, body).toString(Charsets.UTF_8), type)

    /**
     * The anonymous TypeToken keeps generic arguments such as List<X> in the Type, which a plain
     * class would lose.
     */
    inline fun <reified T> get(context: Context, path: String): T =
        call(context, path, null, object : TypeToken<T>() {}.type)

    inline fun <reified T> post(context: Context, path: String, body: Any): T =
        call(context, path, body, object : TypeToken<T>() {}.type)
}
