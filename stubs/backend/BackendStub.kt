// Stand-in for the back end that XpointApi calls, which is not available: a small HTTP server on
// this machine that decides each check from the request and the options it was started with.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.DebugInfo
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckResultResponse
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.sdk.CheckResponseError
import tech.solnovia.sdk.CheckResponseStatus
import tech.solnovia.sdk.XpointApi
import tech.solnovia.uuid

/**
 * Refuses the client keys and users it is given; allows the rest, with [intervalSeconds] to the
 * next check. With a [logFolder] it asks devices for their logs and appends them there, one file
 * per device.
 */
class BackendStub(
    port: Int,
    private val intervalSeconds: Int,
    private val refusedClients: Set<String> = emptySet(),
    private val refusedUsers: Set<String> = emptySet(),
    private val logFolder: File? = null,
) {
    private class ForceJob(val clientKey: String?, val request: ClientInfo, val polls: AtomicInteger = AtomicInteger())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val jobs = ConcurrentHashMap<String, ForceJob>()
    val checks = ConcurrentLinkedQueue<ClientInfo>()
    val metrics = ConcurrentLinkedQueue<MetricRequest>()
    val port: Int get() = server.address.port

    init {
        route<ClientInfo, CheckStatus>(XpointApi.CHECK_PATH) { clientKey, request -> decide(clientKey, request) }
        route<CommonRequest, ForceCheckInitResponse>(XpointApi.FORCE_INIT_PATH) { clientKey, request ->
            if (clientKey in refusedClients) ForceCheckInitResponse(null, DebugInfo("Client key $clientKey is refused"))
            else ForceCheckInitResponse(uuid().also { jobs[it] = ForceJob(clientKey, request.clientInfo) }, DebugInfo("Job started"))
        }
        route<ForceCheckStatusRequest, ForceCheckResultResponse>(XpointApi.FORCE_RESULT_PATH) { _, request ->
            val job = jobs[request.jobId]
            when {
                job == null -> ForceCheckResultResponse(ForceCheckStatus.FAILED, debugInfo = DebugInfo("Unknown job ${request.jobId}"))
                job.polls.incrementAndGet() == 1 -> ForceCheckResultResponse(ForceCheckStatus.PENDING)
                else -> ForceCheckResultResponse(
                    ForceCheckStatus.COMPLETED, decide(job.clientKey, job.request),
                    jwt = "jwt.${job.request.userId}.${job.request.userRequestId}",
                    userId = job.request.userId, clientId = job.clientKey,
                ).also { jobs.remove(request.jobId) }
            }
        }
        route<MetricRequest, Boolean>(XpointApi.METRIC_PATH) { _, metric ->
            println("metric: " + Json.encodeToString(metric))
            metrics += metric
            true
        }
        server.createContext("/" + XpointApi.SHOULD_SEND_LOGS_PATH) { exchange ->
            reply(exchange, (logFolder != null).toString())
        }
        server.createContext("/" + XpointApi.LOGS_PATH) { exchange ->
            val deviceId = exchange.requestURI.rawQuery.split('&').map { it.split('=', limit = 2) }
                .first { it[0] == "deviceId" }[1].let { URLDecoder.decode(it, "UTF-8") }
            val logs = exchange.requestBody.readBytes()
            logFolder!!.mkdirs()
            File(logFolder, "$deviceId.log").appendBytes(logs)
            reply(exchange, "true")
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun decide(clientKey: String?, request: ClientInfo): CheckStatus {
        checks += request
        val refusal = when {
            clientKey in refusedClients -> "Client key $clientKey is refused"
            request.userId in refusedUsers -> "User ${request.userId} is refused"
            else -> null
        }
        return CheckStatus(
            listOfNotNull(refusal?.let { CheckResponseError(REFUSED_CODE, it) }),
            request.userRequestId,
            if (refusal == null) CheckResponseStatus.ALLOWED else CheckResponseStatus.DENIED,
            intervalSeconds,
            CheckRequestType.INTERVAL,
            DebugInfo("Decided by the back-end stand-in"),
            jurisdictionArea = request.jurisdictionArea,
        )
    }

    private inline fun <reified T, reified R> route(path: String, crossinline answer: (String?, T) -> R) {
        server.createContext("/$path") { exchange ->
            val request = Json.decodeFromString<T>(exchange.requestBody.readBytes().decodeToString())
            reply(exchange, Json.encodeToString(answer(exchange.requestHeaders.getFirst(XpointApi.CLIENT_KEY_HEADER), request)))
        }
    }

    private fun reply(exchange: HttpExchange, text: String) = exchange.use {
        val bytes = text.encodeToByteArray()
        it.sendResponseHeaders(200, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    companion object {
        const val REFUSED_CODE = 4030
    }
}

/**
 * Options: --port N (0: a free one), --interval SECONDS (60), --refuse-client KEY and --refuse-user
 * USER (each may repeat), --logs FOLDER (ask devices for logs and keep them there).
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).groupBy({ it[0] }, { it.getOrElse(1) { "" } })
    val stub = BackendStub(
        port = options["--port"]?.last()?.toInt() ?: 0,
        intervalSeconds = options["--interval"]?.last()?.toInt() ?: 60,
        refusedClients = options["--refuse-client"].orEmpty().toSet(),
        refusedUsers = options["--refuse-user"].orEmpty().toSet(),
        logFolder = options["--logs"]?.last()?.let(::File),
    ).start()
    println("Back-end stand-in listening on http://localhost:${stub.port}")
}
