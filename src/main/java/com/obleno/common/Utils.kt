package com.obleno.common

import android.content.Context
import com.obleno.common.exceptions.Not2xxHTTPStatusCodeException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import network.ApiResponse

object Utils {

    enum class HttpMethodEnum { GET }

    /**
     * Makes the HTTP request and gives the body and the headers of its answer.
     * @throws Not2xxHTTPStatusCodeException for a status outside 2xx
     */
    fun synchronousApiCall(urlString: String, httpMethod: HttpMethodEnum, headers: Map<String, String>?, body: ByteArray?, timeout: Int?): Pair<String?, Map<String, List<String>>?>? =
        apiCall(urlString, httpMethod, headers, body, timeout)?.let { Pair(it.data, it.headers) }

    /**
     * Makes the HTTP request and gives its answer.
     * @throws Not2xxHTTPStatusCodeException for a status outside 2xx
     */
    fun apiCall(urlString: String, httpMethod: HttpMethodEnum, headers: Map<String, String>?, body: ByteArray?, timeout: Int?): ApiResponse? {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = httpMethod.name
            timeout?.let {
                connection.connectTimeout = it
                connection.readTimeout = it
            }
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw Not2xxHTTPStatusCodeException(status)
            val data = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // header names are case-insensitive
            val responseHeaders = connection.headerFields.filterKeys { it != null }.toSortedMap(String.CASE_INSENSITIVE_ORDER)
            return ApiResponse(status, data, responseHeaders)
        } finally {
            connection.disconnect()
        }
    }

    /** A deep copy of a serializable object, or null where it cannot be copied. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Serializable> deepCopy(value: T?): T? {
        if (value == null) return null
        return try {
            val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value) } }.toByteArray()
            ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as T }
        } catch (e: Exception) {
            null
        }
    }

    fun getPackageVersionName(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }
}
