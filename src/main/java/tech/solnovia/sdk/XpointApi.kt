/*
 * check, initForce and forceResult encode their request as JSON and POST it with the session's
 * client key. Each decodes the reply into the type the caller expects. sendMetric posts without a
 * key. The two log calls put their fields in a query string: shouldSendLogs uses GET and sendLogs
 * POSTs the raw bytes. Every call goes through exchange, which throws IOException on a non-2xx
 * reply.
 */
package tech.solnovia.sdk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckResultResponse
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.MetricRequest

/**
 * JSON over HTTP to the back end at [baseUrl]. The session's client key travels in a header.
 */
open class XpointApi(private val baseUrl: String) {
    /** Connect and read timeout of later requests; null waits as long as the connection does. */
    @Volatile
    var timeoutMillis: Int? = null

    /**
     * Posts ClientInfo as is, while initForce wraps it in a CommonRequest.
     */
    open fun check(session: Session, clientInfo: ClientInfo): CheckStatus =
        post(CHECK_PATH, session.key.clientKey, clientInfo)

    open fun initForce(session: Session, request: CommonRequest): ForceCheckInitResponse =
        post(FORCE_INIT_PATH, session.key.clientKey, request)

    open fun forceResult(session: Session, request: ForceCheckStatusRequest): ForceCheckResultResponse =
        post(FORCE_RESULT_PATH, session.key.clientKey, request)

    fun sendMetric(request: MetricRequest) {
        exchange(METRIC_PATH, null, Json.encodeToString(request).encodeToByteArray())
    }

    /**
     * The answer text counts as true only when it is "true", ignoring case; any other text is
     * false.
     */
    fun shouldSendLogs(client: String, deviceId: String, brand: String?, userId: String?, platform: String): Boolean =
        exchange(logsPath(SHOULD_SEND_LOGS_PATH, client, deviceId, brand, userId, platform), null, null).toBoolean()

    fun sendLogs(logs: ByteArray, client: String, deviceId: String, brand: String?, userId: String?, platform: String) {
        exchange(logsPath(LOGS_PATH, client, deviceId, brand, userId, platform), null, logs)
    }

    /**
     * Reified types let Json pick the serializers of T and R at each call site.
     */
    private inline fun <reified T, reified R> post(path: String, clientKey: String, request: T): R =
        Json.decodeFromString(exchange(path, clientKey, Json.encodeToString(request).encodeToByteArray()))

    /**
     * Names pair with values in order, and null values are dropped: ("logs", "c1", "d1", null,
     * null, "jvm") gives "logs?client=c1&deviceId=d1&platform=jvm".
     */
    private fun logsPath(path: String, vararg query: String?): String =
        LOG_QUERY_NAMES.zip(query).filter { it.second != null }
            .joinToString("&", "$path?") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }

    /** Sends [body] with POST, or GETs without one, and returns the answer's text. */
    private fun exchange(path: String, clientKey: String?, body: ByteArray?): String {
        val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        try {
            // The same value is used for connecting and for reading. When it is null, the
            // connection's own defaults apply.
            timeoutMillis?.let {
                connection.connectTimeout = it
                connection.readTimeout = it
            }
            clientKey?.let { connection.setRequestProperty(CLIENT_KEY_HEADER, it) }
            // Without a body the method stays HttpURLConnection's default, GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request. A failure text includes the error body, or
            // "null" when there is none.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code from $path: " + connection.errorStream?.use { it.readBytes().decodeToString() })
            }
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }

    companion object {
        /** The production back end. */
        const val PROD_BACKEND_URL = "http://localhost:8080"
        const val CLIENT_KEY_HEADER = "X-Client-Key"
        const val CHECK_PATH = "check"
        const val FORCE_INIT_PATH = "force/init"
        const val FORCE_RESULT_PATH = "force/result"
        const val METRIC_PATH = "metrics"
        const val SHOULD_SEND_LOGS_PATH = "logs/should-send"
        const val LOGS_PATH = "logs"
        /**
         * The order must match the arguments that logsPath receives after the path.
         */
        val LOG_QUERY_NAMES = listOf("client", "deviceId", "brand", "userId", "platform")
    }
}
