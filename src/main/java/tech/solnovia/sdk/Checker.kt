/*
 * Runs a location check for a session with bounded retries, choosing per attempt between a direct
 * check call and a force flow that starts a server job and polls it until it completes or fails.
 * check drives the attempts: it syncs data, waits briefly, builds a ClientInfo whose first request
 * id becomes the origin id for later rechecks, and calls the API on apiInteractionContext. Each
 * attempt whose API call returns sends one metric to metricChannel. An ALLOWED status ends the
 * loop at once, while other statuses and exceptions lead to another attempt until the attempt
 * count or a deadline runs out. Time comes from currentTimeMillis and waits go through
 * delayWrapper, so both can be replaced.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.dto.CheckPhase
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.uuid
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

class Checker(
    private val xpointApi: XpointApi,
    private val environment: Environment,
    private val metricChannel: Channel<MetricRequest>,
    private val currentTimeMillis: () -> Long,
    private val delayWrapper: suspend (Duration) -> Unit = { delay(it) },
    private val apiInteractionContext: CoroutineContext,
) {

    // Returns the stored check result, or null when the session becomes inactive or no status is
    // ever received. A first check makes one attempt and later checks make up to
    // MAX_CHECK_TOTAL_COUNT. Cancellation is rethrown and other exceptions are logged and retried.
    suspend fun check(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        verifyDataSync: suspend (Session, Boolean) -> Unit,
    ): CheckResult? {
        // measureTimedValue is inline, so the early `return null` statements inside it leave check
        // directly and skip the duration log at the end.
        val timedResult = measureTimedValue {
            logger.d { "Checking (${requestType.name})..." }

            session.updateProgress("Start checking...")
            var result: CheckStatus? = null
            var exception: Exception? = null
            var originClientId: String? = null
            var firstClientInfo: ClientInfo? = null

            // Deadline for the whole retry loop, five minutes from now at first; a non-allowed
            // response can only move it earlier.
            var stopTimestamp = currentTimeMillis() + MAX_CHECK_WAIT_TIME_LIMIT

            val checkAttempts = if (isFirstCheck) 1 else MAX_CHECK_TOTAL_COUNT

            for (attemptsCount in 0 until checkAttempts) {
                if (!session.isActive()) {
                    logger.w("Stopping the check since session is inactive 1")
                    return null
                }
                val metricBuilder = MetricBuilder(currentTimeMillis)
                metricBuilder.start()
                logger.v { "Try ${attemptsCount + 1} from $checkAttempts" }
                // The block yields null when a response arrives and the caught exception
                // otherwise, so inside the block `exception` still holds the previous attempt's
                // outcome, which the choice of API call below reads.
                exception = try {
                    val checkProgressBase = "Attempting to connect"
                    session.updateProgress("$checkProgressBase; collecting device information")

                    // verifyDataSync may suspend, so the session's activity is checked again
                    // afterwards before any request is sent.
                    verifyDataSync(session, requestType.isForceCheck)

                    if (!session.isActive()) {
                        logger.w("Stopping the check since session is inactive 2")
                        return null
                    }

                    // INTERVAL checks wait 2 seconds and other types 1 second, unless ignoreDelay
                    // is set.
                    if (ignoreDelay) {
                        // no delay
                    } else if (requestType == CheckRequestType.INTERVAL) {
                        delayWrapper(WAIT_BEFORE_INTERVAL_CHECK)
                    } else {
                        delayWrapper(WAIT_BEFORE_FORCE_CHECK_INTERVAL)
                    }

                    val checkId = uuid()
                    // checkPhase is INITIAL only on the first attempt that reaches this point;
                    // later attempts send RECHECK with originClientId set to that first checkId.
                    val clientInfo = ClientInfo(
                        sessionId = session.id,
                        userRequestId = checkId,
                        userId = session.userId,
                        serialNumber = session.serialNumber,
                        system = session.toSystemInfo(),
                        device = environment.getDeviceInfo(),
                        brand = session.clientBrand,
                        customData = session.customData ?: "",
                        checkRequestType = requestType,
                        checkPhase = if (originClientId == null) CheckPhase.INITIAL else CheckPhase.RECHECK,
                        originClientId = originClientId ?: checkId,
                        jurisdictionArea = session.jurisdictionArea()
                    )
                    if (originClientId == null) {
                        originClientId = checkId
                    }

                    // A repeated non-force check without a previous error goes through the force flow
                    result = if (!requestType.isForceCheck && (attemptsCount == 0 || exception != null)) {
                        session.updateProgress("$checkProgressBase; communicating with")
                        withContext(apiInteractionContext) {
                            xpointApi.check(session, clientInfo)
                        }
                    } else {
                        // The force flow runs entirely on apiInteractionContext, including its
                        // polling delays, and returns null only when the session goes inactive.
                        withContext(apiInteractionContext) {
                            sendForceRequest(session, clientInfo, checkProgressBase, metricBuilder)
                        }
                    }

                    // For WAGERING_START the metric is finished with the session start timestamp;
                    // other types pass null.
                    metricBuilder.finish(
                        if (requestType == CheckRequestType.WAGERING_START) session.startTimestamp else null
                    )
                    // Attempts that end in an exception send no metric. send suspends while the
                    // channel has no room.
                    metricChannel.send(metricBuilder.build(checkId, clientInfo, session.metricCollector.retrieve()))

                    // A null result means the force flow stopped on an inactive session, which
                    // ends the whole check with null.
                    val checkStatus = result ?: return null
                    session.actualizeWorkFrequency(checkStatus.nextCheckInterval)
                    if (checkStatus.status == CheckResponseStatus.ALLOWED) {
                        return checkStatus.toResult().also {
                            session.updateCheckResult(it)
                        }
                    }
                    // Finish retrying before the next scheduled check is due
                    val nextCheckTimestamp = currentTimeMillis() + checkStatus.nextCheckInterval.seconds.inWholeMilliseconds
                    // Example: deadline at now+300000 ms, nextCheckInterval 60 s, workPeriod 5 s;
                    // the next check at now+60000 is earlier, so the deadline becomes
                    // now+60000-10000 = now+50000.
                    if (nextCheckTimestamp < stopTimestamp) {
                        stopTimestamp = nextCheckTimestamp - session.workPeriod().inWholeMilliseconds * 2
                    }
                    if (firstClientInfo == null) {
                        firstClientInfo = clientInfo
                    }
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.w(e) { "Exception on check location: ${e.message}, will to retry" }
                    e
                }
                // The deadline is tested only after an attempt finishes, so an attempt started
                // before it always runs to its end.
                if (currentTimeMillis() >= stopTimestamp) {
                    break
                }
            }
            session.updateProgress("Check done")
            // result is assigned only when an API call returns, so an exception in a later attempt
            // leaves an earlier non-allowed status in place, and that status is returned instead
            // of denying the session.
            if (result == null) {
                // isTimeout only picks the wording of the message; after all attempts are used it
                // may still be false.
                val isTimeout: Boolean = currentTimeMillis() >= stopTimestamp
                val error = exception ?: Error("Unknown error")
                val message = "No result after ${if (isTimeout) "timeout" else "$checkAttempts attempt(s)"}"
                logger.w(message, error)
                session.denyByGenericReason(
                    isFatal = true,
                    message = "$message: ${error.message ?: "No error message"}"
                )
                null
            } else {
                // Reached when a non-allowed status was the last one received; it is stored on the
                // session the same way as an ALLOWED one.
                logger.d("Next check ${result.nextCheckType} in ${result.nextCheckInterval} sec, check result: ${Json.encodeToString(result)}")
                result.toResult().also {
                    session.updateCheckResult(it)
                }
            }
        }
        logger.d { "Done check (${requestType.name}) in ${timedResult.duration.inWholeSeconds} seconds" }
        return timedResult.value
    }

    // Starts a force job and polls its status about once a second for up to 200 seconds. Returns
    // the completed status, a DENIED status when the job failed, or null when the session goes
    // inactive; the `return null` statements inside repeat leave this function because repeat is
    // inline. Throws when the job id is missing or polling runs out, chaining the last polling
    // exception.
    private suspend fun sendForceRequest(
        session: Session,
        clientInfo: ClientInfo,
        checkProgressBase: String,
        metricBuilder: MetricBuilder,
    ): CheckStatus? {

        val started = currentTimeMillis()
        val stopTimestamp = started + FORCE_MAX_WAIT_INTERVAL

        session.updateProgress("$checkProgressBase; sending verification information")

        metricBuilder.initForceStart()

        val forceInit: ForceCheckInitResponse = xpointApi.initForce(
            session,
            CommonRequest(clientInfo)
        )

        metricBuilder.initForceFinish()

        // Without a jobId there is nothing to poll; the exception reaches check's catch and counts
        // as a failed attempt.
        val jobId = forceInit.jobId ?: throw RuntimeException(forceInit.debugInfo.message)
        // 200000 ms / 1000 ms gives 200 polls, and the first poll runs without a delay.
        val loopCount = (FORCE_MAX_WAIT_INTERVAL / FORCE_SLEEP_INTERVAL.inWholeMilliseconds).toInt()
        var lastException: Exception? = null

        // Errors in one poll, including COMPLETED without data, are kept in lastException before
        // the next poll; statuses other than COMPLETED and FAILED simply keep polling.
        repeat(loopCount) { count ->
            try {
                if (!session.isActive()) {
                    return null
                }
                session.updateProgress("$checkProgressBase; waiting for verification result")
                if (count != 0) {
                    delayWrapper(FORCE_SLEEP_INTERVAL)
                }

                if (!session.isActive()) {
                    return null
                }
                session.updateProgress("$checkProgressBase; sending recheck request")
                val request = ForceCheckStatusRequest(
                    jobId = jobId,
                    userData = clientInfo
                )
                metricBuilder.forceResultStart()
                val response = xpointApi.forceResult(session, request)
                metricBuilder.forceResultFinish()
                if (!session.isActive()) {
                    return null
                }
                when (response.jobStatus) {
                    ForceCheckStatus.COMPLETED -> {
                        val duration = currentTimeMillis() - started
                        val result = response.data ?: run {
                            logger.w { "Done with NO DATA" }
                            throw RuntimeException("status is COMPLETED by data is null in $duration")
                        }
                        logger.d { "Done with ${result.status} in ${duration.milliseconds.inWholeSeconds}" }
                        // When the response carries a jwt, its identity and location fields
                        // replace those in data; otherwise data is returned unchanged.
                        return if (response.jwt != null) {
                            result.copy(
                                jwt = response.jwt,
                                userId = response.userId,
                                clientId = response.clientId,
                                country = response.country,
                                state = response.state,
                                latitude = response.latitude,
                                longitude = response.longitude,
                            )
                        } else {
                            result
                        }
                    }

                    // With nextCheckInterval 0, check moves its deadline to at most the current
                    // time minus twice the work period, so a failed job ends retrying after this
                    // attempt.
                    ForceCheckStatus.FAILED -> return CheckStatus(
                        listOf(
                            CheckResponseError(4000, "The service is temporarily overloaded. Please try again later")
                        ),
                        clientInfo.userRequestId,
                        CheckResponseStatus.DENIED,
                        0,
                        CheckRequestType.FORCE,
                        response.debugInfo
                    )

                    else -> {}
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w { "Exception on receive force result: $e, will to retry" }
                lastException = e
            }
            // Both the wall-clock limit and the loop count bound polling; request latency can
            // reach the 200-second deadline before 200 polls are made.
            if (currentTimeMillis() >= stopTimestamp) {
                logger.w { "  failed by timestamp" }
                throw RuntimeException("Can't get info after $FORCE_MAX_WAIT_INTERVAL", lastException)
            }
        }
        logger.w { "  failed by retry count" }
        throw RuntimeException("Can't get info after $loopCount attempts", lastException)
    }

    // The companion also supplies the logger used throughout the class.
    companion object : KLogging() {
        private const val MAX_CHECK_TOTAL_COUNT = 5
        /**
         * Kept in milliseconds so it can be added directly to currentTimeMillis().
         */
        private val MAX_CHECK_WAIT_TIME_LIMIT = 5.minutes.inWholeMilliseconds
        private val FORCE_MAX_WAIT_INTERVAL = 200.seconds.inWholeMilliseconds
        private val FORCE_SLEEP_INTERVAL = 1.seconds
        private val WAIT_BEFORE_FORCE_CHECK_INTERVAL = 1.seconds
        private val WAIT_BEFORE_INTERVAL_CHECK = 2.seconds
    }
}
