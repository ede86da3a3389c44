package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import tech.solnovia.CasMap
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.SystemInfo
import tech.solnovia.uuid

/**
 * One login: active from login until logout or stop. Each result it gets is published through
 * [publish], and the next check, run by [runCheck], is scheduled in [actions].
 */
class Session(
    val key: SessionKey,
    val serialNumber: Int,
    val customData: String?,
    private val currentTimeMillis: () -> Long,
    private val publish: (CheckResult) -> Unit,
    private val runCheck: suspend Session.(CheckRequestType) -> Unit,
) {
    val id: String = key.sessionId ?: uuid()
    val userId: String get() = key.userId

    @Volatile
    var clientBrand: String? = key.clientBrand

    /** When wagering started, null outside wagering. */
    @Volatile
    var startTimestamp: Long? = null

    internal val actions = Actions()
    val metricCollector = MetricCollector()

    @Volatile
    private var active = true

    @Volatile
    private var workPeriod = MAX_WORK_PERIOD

    @Volatile
    private var lastResult: CheckResult? = null

    fun isActive() = active

    fun stop() {
        active = false
        actions.clear()
    }

    fun workPeriod(): Duration = workPeriod

    fun actualizeWorkFrequency(nextCheckInterval: Int) {
        workPeriod = nextCheckInterval.seconds.coerceIn(MIN_WORK_PERIOD, MAX_WORK_PERIOD)
    }

    fun updateProgress(text: String) {
        logger.d { "Session #$id: $text" }
        metricCollector.add(text)
    }

    fun toSystemInfo() = SystemInfo(key.environmentType, startTimestamp)

    /** The area of the last result, sent back with the next check. */
    fun jurisdictionArea(): JurisdictionArea? = lastResult?.jurisdictionArea?.let { JurisdictionArea(it.id, it.name) }

    fun updateCheckResult(result: CheckResult) {
        if (!isActive()) return
        lastResult = result
        publish(result)
        actions.schedule(Action(NEXT_CHECK, currentTimeMillis() + result.nextCheckInterval.seconds.inWholeMilliseconds) {
            runCheck(result.nextCheckType)
        })
    }

    /** Publishes a DENIED result carrying [message]; a fatal one also stops further checks. */
    fun denyByGenericReason(isFatal: Boolean, message: String) {
        if (isFatal) actions.clear()
        if (isActive()) publish(emptyCheckResult.copy(
            checkResponseStatus = CheckResponseStatus.DENIED,
            errors = listOf(CheckResponseError(GENERIC_ERROR_CODE, message)),
        ))
    }

    companion object : KLogging() {
        private const val NEXT_CHECK = "nextCheck"
        const val GENERIC_ERROR_CODE = 5000
        private val MIN_WORK_PERIOD = 1.seconds
        private val MAX_WORK_PERIOD = 10.seconds
    }
}

/**
 * Actions by name; scheduling one replaces the pending action of that name.
 */
internal class Actions {
    private val pending = CasMap<String, Action>()

    fun schedule(action: Action) = pending.set(action.name, action)

    fun clear() = pending.clear()

    /** Runs the actions due at [now] and returns the milliseconds until the next one, or null. */
    suspend fun execute(now: Long): Long? {
        pending.snapshot().values.filter { it.callTime <= now }.forEach {
            pending.remove(it.name)
            it.callAction()
        }
        return pending.snapshot().values.minOfOrNull { it.callTime - now }
    }
}
