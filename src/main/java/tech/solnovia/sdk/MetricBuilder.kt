/*
 * MetricBuilder turns the timestamps marked by its start/finish call pairs into durations for a
 * MetricRequest. MetricCollector gathers progress texts from any thread.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.MetricRequest

/**
 * Records the times that its calls mark during one check attempt.
 */
internal class MetricBuilder(private val currentTimeMillis: () -> Long) {
    /**
     * Zero until the matching start call marks it.
     */
    private var startedAt = 0L
    private var finishedAt = 0L
    private var initForceStartedAt = 0L
    /**
     * Stays null when no force init was timed.
     */
    private var initForceMillis: Long? = null
    private var forceResultStartedAt = 0L
    /**
     * One entry per forceResultFinish, in call order.
     */
    private val forceResultMillis = mutableListOf<Long>()
    private var sinceWageringStartMillis: Long? = null

    fun start() {
        startedAt = currentTimeMillis()
    }

    fun initForceStart() {
        initForceStartedAt = currentTimeMillis()
    }

    fun initForceFinish() {
        initForceMillis = currentTimeMillis() - initForceStartedAt
    }

    fun forceResultStart() {
        forceResultStartedAt = currentTimeMillis()
    }

    fun forceResultFinish() {
        forceResultMillis += currentTimeMillis() - forceResultStartedAt
    }

    /**
     * With wagering started at 1000 and finish at 4500, sinceWageringStartMillis is 3500.
     */
    fun finish(wageringStartTimestamp: Long?) {
        finishedAt = currentTimeMillis()
        sinceWageringStartMillis = wageringStartTimestamp?.let { finishedAt - it }
    }

    /**
     * totalMillis is finishedAt minus startedAt, e.g. 5000 - 2000 = 3000. The list is copied so
     * later marks do not change a built request.
     */
    fun build(checkId: String, clientInfo: ClientInfo, progress: List<String>) = MetricRequest(
        checkId, clientInfo.sessionId, clientInfo.userId, clientInfo.checkRequestType, finishedAt - startedAt,
        initForceMillis, forceResultMillis.toList(), sinceWageringStartMillis, progress,
    )
}

/**
 * Keeps a session's progress texts until [retrieve] hands them over.
 */
class MetricCollector {
    private val texts = mutableListOf<String>()

    @Synchronized
    fun add(text: String) {
        texts += text
    }

    /**
     * The copy and the clear happen under one lock, so a text added concurrently is neither lost
     * nor returned twice.
     */
    @Synchronized
    fun retrieve(): List<String> = texts.toList().also { texts.clear() }
}
