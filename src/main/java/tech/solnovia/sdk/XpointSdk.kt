/*
 * XpointSdk runs checks for one session at a time. login replaces any session, runs a first check,
 * then hands the session to ActionExecutorImpl, whose loop runs the next checks the session
 * schedules. Results reach checkResultState through the session's publish callback, and sdkState
 * follows login, checking and wagering. Metrics pass through an unbounded channel to a coroutine
 * that sends them. config and logSubmitter get the same client key, user and brand, and
 * verifyDataSync, passed to every check, stops a session whose key or user no longer match config.
 */
package tech.solnovia.sdk

import android.content.Context
import co.touchlab.kermit.KLogging
import co.touchlab.kermit.Logger
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import tech.solnovia.AtomicReference
import tech.solnovia.CasMap
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.MetricRequest
import tech.solnovia.getOrPutExpiring
import tech.solrero.ConfigProvider
import tech.solrero.getAndroidSystemProperty
import unnamed.LogSubmitter

/**
 * Runs location checks for the logged-in user against the back end at [backendUrl].
 */
class XpointSdk internal constructor(
    context: Context?,
    backendUrl: String,
    private val environmentType: EnvironmentType,
) : XpointSdkApi {
    /**
     * HTTP calls block, so they run on the IO dispatcher.
     */
    private val apiInteractionContext = Dispatchers.IO
    private val api = XpointApi(backendUrl)
    private val environment = Environment(context)
    private val scheduler = Scheduler("sdk")
    /**
     * Unlimited capacity means senders never suspend. The loop in init drains it.
     */
    private val metricChannel = Channel<MetricRequest>(Channel.UNLIMITED)
    private val checker = Checker(api, environment, metricChannel, ::currentTimeMillis, apiInteractionContext = apiInteractionContext)
    private val actionExecutor = ActionExecutorImpl(::currentTimeMillis)
    /**
     * Keyed by session id, so a new login does not reuse the last session's lite result.
     */
    private val liteCheckCache = CasMap.forCache<String, CheckResult>()
    private val sessionRef = AtomicReference<Session?>(null)
    /**
     * Incremented before each session is built, so the first login gets 1.
     */
    private var serialNumber = 0
    private val logSubmitter = LogSubmitter(CoroutineScope(apiInteractionContext + SupervisorJob()), api, environment.deviceId, environment.platform)
    private val config = ConfigProvider(client = logSubmitter.client, userId = null)

    private val checkResultState = MutableStateFlow(emptyCheckResult)
    override val checkResultFlow: StateFlow<CheckResult> = checkResultState
    private val sdkStateFlow = MutableStateFlow(SdkState.SLEEP_CONNECTED)
    override val sdkState: StateFlow<SdkState> = sdkStateFlow

    init {
        Logger.addLogWriter(LogSubmitter.writer)
        logSubmitter.enableSubmission()
        // A failed send is logged and dropped, and the loop moves to the next metric.
        scheduler.launch {
            for (metric in metricChannel) {
                try {
                    withContext(apiInteractionContext) { api.sendMetric(metric) }
                } catch (e: Exception) {
                    logger.w(e) { "Metric dropped: ${e.message}" }
                }
            }
        }
    }

    private fun currentTimeMillis() = System.currentTimeMillis()

    /**
     * The session's key is fixed at login, so a new key makes verifyDataSync stop the current
     * session at its next check.
     */
    override fun updateClientKey(clientKey: String) {
        config.client = clientKey
        logSubmitter.client = clientKey
    }

    override fun enableTimeout() {
        // 10 seconds is 10000 ms, applied to requests made after this call.
        api.timeoutMillis = REQUEST_TIMEOUT.inWholeMilliseconds.toInt()
    }

    override fun login(userId: String, client: String?, customData: String?) {
        // Ends the old session and cancels its loop before the new one exists.
        endSession()
        client?.let { updateClientKey(it) }
        config.userId = userId
        config.customData = customData
        // Clears the brand before the SessionKey reads config.clientBrand, so every new session
        // starts without one.
        updateClientBrand(null)
        logSubmitter.userID = userId
        // Checks scheduled later by the session run with ignoreDelay and isFirstCheck false.
        val session = Session(
            SessionKey(config.client, userId, null, config.clientBrand, environmentType),
            ++serialNumber, config.customData, ::currentTimeMillis,
            publish = { checkResultState.value = it },
        ) { type -> checker.check(this, type, ignoreDelay = false, isFirstCheck = false, ::verifyDataSync) }
        sessionRef.value = session
        sdkStateFlow.value = SdkState.LOGGED_CONNECTING
        scheduler.launch {
            // The first check ignores the delay. Afterwards the state becomes LOGGED_ERROR on a
            // null result or LOGGED_CONNECTED otherwise, and the loop starts either way unless the
            // session stopped meanwhile.
            val result = checker.check(session, CheckRequestType.INTERVAL, ignoreDelay = true, isFirstCheck = true, ::verifyDataSync)
            if (session.isActive()) {
                sdkStateFlow.value = if (result == null) SdkState.LOGGED_ERROR else SdkState.LOGGED_CONNECTED
                actionExecutor.start(session)
            }
        }
    }

    override fun updateClientBrand(brand: String?) {
        config.clientBrand = brand
        logSubmitter.brand = brand
    }

    override fun logout() {
        endSession()
        config.userId = null
        logSubmitter.userID = null
        checkResultState.value = emptyCheckResult
        sdkStateFlow.value = SdkState.SLEEP_CONNECTED
    }

    private fun endSession() {
        // stop marks the session inactive and clears its actions, so its loop ends. cancelAll also
        // cancels the loop's coroutine.
        sessionRef.value?.stop()
        sessionRef.value = null
        actionExecutor.cancelAll()
    }

    override fun wageringStart(onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        // Without a session, onError runs at once on the caller's thread.
        val session = sessionRef.value ?: return onError(IllegalStateException("Login first"))
        sdkStateFlow.value = SdkState.CHECKING
        checkResultState.value = waitingEmptyCheckResult
        // Set before the check so its SystemInfo carries the wagering start.
        session.startTimestamp = currentTimeMillis()
        scheduler.launch {
            val result = checker.check(session, CheckRequestType.WAGERING_START, ignoreDelay = false, isFirstCheck = false, ::verifyDataSync)
            if (result?.checkResponseStatus == CheckResponseStatus.ALLOWED) {
                sdkStateFlow.value = SdkState.ALLOWED
                onSuccess()
            } else {
                sdkStateFlow.value = SdkState.DENIED
                // Error descriptions are joined with ", ". A null result or null errors give the
                // fixed text.
                onError(IllegalStateException(result?.errors?.joinToString { it.description } ?: "Wagering is not allowed"))
            }
        }
    }

    override fun wageringEnd(onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        if (!sdkStateFlow.value.isActive()) return onError(IllegalStateException("Wagering has not started"))
        sessionRef.value?.startTimestamp = null
        sdkStateFlow.value = SdkState.LOGGED_CONNECTED
        onSuccess()
    }

    /**
     * Returns the latest published value without contacting the back end.
     */
    override fun checkResult(): CheckResult = checkResultFlow.value

    override fun liteCheck(force: Boolean): CheckResult {
        val session = sessionRef.value ?: return checkResult()
        // Blocks the caller's thread until the check or the cache answers. A result is reused for
        // one minute per session unless force is true, and a null check result falls back to the
        // current one.
        return runBlocking {
            scheduler.executeInScope {
                liteCheckCache.getOrPutExpiring(session.id, LITE_CHECK_CACHE_TIME, ::currentTimeMillis, ignoreCache = force) {
                    checker.check(session, CheckRequestType.INTERVAL, ignoreDelay = true, isFirstCheck = true, ::verifyDataSync)
                        ?: checkResult()
                }
            }
        }
    }

    /** Stops the session when the client key or user in the settings no longer match it. */
    private fun verifyDataSync(session: Session, isForceCheck: Boolean) {
        // On a match, only the brand is copied into the session.
        if (config.client != session.key.clientKey || config.userId != session.userId) {
            logger.w { "Settings changed, stopping session #${session.id} (force check: $isForceCheck)" }
            session.stop()
        } else {
            session.clientBrand = config.clientBrand
        }
    }

    companion object : KLogging() {
        private val REQUEST_TIMEOUT = 10.seconds
        private val LITE_CHECK_CACHE_TIME = 1.minutes
        /**
         * Set once. Later getInstance calls ignore their arguments and return it.
         */
        private var instance: XpointSdk? = null

        /**
         * The one instance. Its back end is [backendUrl], else the debug.xpoint.backend property,
         * else prod.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context? = null, backendUrl: String? = null): XpointSdk = instance ?: run {
            // No URL gives PROD and the prod back end. A URL, from the argument or the property,
            // gives CUSTOM.
            val url = backendUrl ?: getAndroidSystemProperty("debug.xpoint.backend")
            XpointSdk(context, url ?: XpointApi.PROD_BACKEND_URL, if (url == null) EnvironmentType.PROD else EnvironmentType.CUSTOM)
        }.also { instance = it }
    }
}
