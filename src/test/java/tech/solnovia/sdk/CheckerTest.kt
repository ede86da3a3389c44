/*
 * Tests how Checker retries, waits and falls back to the force flow, using a fake clock (`now`)
 * and recorders for published results, waits and API calls. ScriptedApi replaces three XpointApi
 * calls with per-call scripts, and the `check` helper runs one Checker pass on an unconfined
 * dispatcher. Its default delay records each wait and moves the fake clock forward instead of
 * sleeping, so deadlines pass instantly. `calls` is shared by every script and drives which
 * scripted answer comes next, so tests clear it between phases.
 */
package tech.solnovia.sdk

import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.DebugInfo
import tech.solnovia.dto.ForceCheckInitResponse
import tech.solnovia.dto.ForceCheckResultResponse
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest

class CheckerTest {
    private var now = 0L
    private val published = mutableListOf<CheckResult>()
    private val delays = mutableListOf<Duration>()
    private val calls = mutableListOf<String>()
    /**
     * The session reads the fake clock and appends every CheckResult it publishes to `published`,
     * which the tests inspect for the outcome that was sent out.
     */
    private val session = Session(SessionKey("key", "alice", "s1", null, EnvironmentType.PROD), 1, null, { now }, { published += it }) {}

    /** Answers each call with the next of its script, the last one again when the script ends; an exception is thrown. */
    private inner class ScriptedApi(
        val checks: List<(ClientInfo) -> Any> = emptyList(),
        val inits: List<(ClientInfo) -> Any> = emptyList(),
        val results: List<(ClientInfo) -> Any> = emptyList(),
    ) : XpointApi("http://localhost:1") {
        /**
         * The position in a script is taken from the shared `calls` list after appending. For
         * example, a third "check" against a one-entry script picks index min(2, 0) = 0. Clearing
         * `calls` therefore also restarts every script.
         */
        private fun <T> answer(name: String, script: List<(ClientInfo) -> Any>, info: ClientInfo): T {
            calls += name
            val next = script[(calls.count { it == name } - 1).coerceAtMost(script.size - 1)](info)
            @Suppress("UNCHECKED_CAST")
            return if (next is Exception) throw next else next as T
        }
        /**
         * These three overrides are answered from scripts without touching the network.
         */
        override fun check(session: Session, clientInfo: ClientInfo): CheckStatus = answer("check", checks, clientInfo)
        override fun initForce(session: Session, request: CommonRequest): ForceCheckInitResponse = answer("init", inits, request.clientInfo)
        override fun forceResult(session: Session, request: ForceCheckStatusRequest): ForceCheckResultResponse =
            answer("result", results, request.userData)
    }

    private fun check(
        api: XpointApi,
        type: CheckRequestType = CheckRequestType.INTERVAL,
        isFirstCheck: Boolean = false,
        delay: suspend (Duration) -> Unit = { delays += it; now += it.inWholeMilliseconds },
    ) = runBlocking {
        // Unconfined runs the checker inside runBlocking's thread, so waits and cancellation
        // happen in step with the test's lambdas.
        Checker(api, Environment(null), Channel(Channel.UNLIMITED), { now }, delay, Dispatchers.Unconfined)
            .check(session, type, ignoreDelay = false, isFirstCheck = isFirstCheck) { _, _ -> }
    }

    /**
     * The status echoes the request's userRequestId, with a default interval of 600.
     */
    private fun status(info: ClientInfo, status: CheckResponseStatus, interval: Int = 600, userId: String? = null, jwt: String? = null) =
        CheckStatus(emptyList(), info.userRequestId, status, interval, CheckRequestType.INTERVAL, null, jwt = jwt, userId = userId)

    @Test
    fun failedAttemptsAreRetriedFiveTimesOnceOnAFirstCheckThenDeniedAsFatal() {
        // Every attempt fails with the same IOException, so only the retry policy decides how many
        // calls are made.
        val api = ScriptedApi(checks = listOf { _ -> IOException("down") })
        assertNull(check(api))
        assertEquals(List(5) { "check" }, calls)
        // Five attempts come with five 2-second waits; the deny reason names the attempt count and
        // the last error text.
        assertEquals(List(5) { 2.seconds }, delays)
        assertEquals("No result after 5 attempt(s): down", published.last().errors!!.single().description)
        calls.clear()
        // With isFirstCheck a single attempt is made before denying.
        assertNull(check(api, isFirstCheck = true))
        assertEquals(listOf("check"), calls)
        assertEquals("No result after 1 attempt(s): down", published.last().errors!!.single().description)
    }

    @Test
    fun attemptsStopAtTheDeadline() {
        // Each attempt moves the clock three minutes forward, so the deadline has passed after the
        // second failure and no third call is made.
        val api = ScriptedApi(checks = listOf { _ -> now += 3.minutes.inWholeMilliseconds; IOException("slow") })
        assertNull(check(api))
        assertEquals(listOf("check", "check"), calls)
        assertEquals("No result after timeout: slow", published.last().errors!!.single().description)
    }

    @Test
    fun aDeniedStatusSendsTheNextAttemptThroughTheForceFlowAndIsKeptAsTheOutcome() {
        val api = ScriptedApi(
            checks = listOf { info -> status(info, CheckResponseStatus.DENIED) },
            inits = listOf { _ -> ForceCheckInitResponse(null, DebugInfo("no job")) },
        )
        assertEquals(CheckResponseStatus.DENIED, check(api)!!.checkResponseStatus)
        // The expected order puts an init after each DENIED check. Because init returns no job,
        // the attempt goes on with a plain check, and the third DENIED ends the pass.
        assertEquals(listOf("check", "init", "check", "init", "check"), calls)
        assertEquals(CheckResponseStatus.DENIED, published.last().checkResponseStatus)
    }

    @Test
    fun forceFlowOutcomes() {
        val startsJob = listOf { _: ClientInfo -> ForceCheckInitResponse("job-1", DebugInfo(null)) }
        val failed = ScriptedApi(inits = startsJob, results = listOf { _ -> ForceCheckResultResponse(ForceCheckStatus.FAILED) })
        // A FAILED job result denies at once after one poll, with error code 4000.
        val denied = check(failed, CheckRequestType.FORCE)!!
        assertEquals(listOf(CheckResponseError(4000, "The service is temporarily overloaded. Please try again later")), denied.errors)
        assertEquals(1, calls.count { it == "result" })

        // Without this clear, the second API's first "result" would start at script index 1
        // because the earlier poll is still counted.
        calls.clear()
        delays.clear()
        val completed = ScriptedApi(inits = startsJob, results = listOf(
            { _ -> ForceCheckResultResponse(ForceCheckStatus.PENDING) },
            { _ -> ForceCheckResultResponse(ForceCheckStatus.COMPLETED) },
            { info -> ForceCheckResultResponse(ForceCheckStatus.COMPLETED, status(info, CheckResponseStatus.ALLOWED, userId = "data-user"), jwt = "J", userId = "alice") },
        ))
        val allowed = check(completed, CheckRequestType.WAGERING_START)!!
        // WAGERING_START starts directly with init. A COMPLETED result without status data keeps
        // the polling going, and a 1-second wait comes before each of the three polls.
        assertEquals(listOf("init", "result", "result", "result"), calls)
        assertEquals(listOf(1.seconds, 1.seconds, 1.seconds), delays)
        // The jwt and userId come from the outer result response ("J", "alice"), not from the
        // nested status's "data-user".
        assertEquals(listOf(CheckResponseStatus.ALLOWED, "J", "alice"), listOf(allowed.checkResponseStatus, allowed.jwt, allowed.userId))
    }

    @Test
    fun aCheckCancelledWhileItPollsStopsWithoutADeny() {
        val api = ScriptedApi(
            inits = listOf { _ -> ForceCheckInitResponse("job-1", DebugInfo(null)) },
            results = listOf { _ -> ForceCheckResultResponse(ForceCheckStatus.PENDING) },
        )
        assertThrows(CancellationException::class.java) {
            // The first wait comes before the force flow starts; the second is between polls.
            check(api, CheckRequestType.FORCE) {
                delays += it
                if (delays.size == 2) {
                    // Cancelling its own context and then suspending makes this wait throw
                    // CancellationException, as a real delay would.
                    currentCoroutineContext().cancel()
                    awaitCancellation()
                }
            }
        }
        assertEquals(listOf("init", "result"), calls)
        // Only one poll ran and nothing was published, so cancellation produces no deny result.
        assertEquals(emptyList<CheckResult>(), published)
    }
}
