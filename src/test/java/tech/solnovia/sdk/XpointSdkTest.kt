/*
 * Runs the real XpointSdk against BackendStub on loopback, which refuses mallory and allows every
 * other user. The SDK answers asynchronously, so tests wait with eventually for a state or for the
 * checks and metrics the stub records. tearDown logs out and stops the stub after each test.
 */
package tech.solnovia.sdk

import backend.BackendStub
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.solnovia.dto.CheckRequestType

class XpointSdkTest {
    private lateinit var backend: BackendStub
    private lateinit var sdk: XpointSdk

    /**
     * Login returns while the first check is still running, so the state is LOGGED_CONNECTING at
     * once and becomes LOGGED_CONNECTED only after the stub answers.
     */
    private fun connect(intervalSeconds: Int = 60, user: String = "alice") {
        backend = BackendStub(0, intervalSeconds, refusedUsers = setOf("mallory")).start()
        sdk = XpointSdk(null, "http://localhost:${backend.port}", EnvironmentType.CUSTOM)
        sdk.updateClientKey("key-1")
        sdk.login(user, null, "custom")
        assertEquals(SdkState.LOGGED_CONNECTING, sdk.sdkState.value)
        eventually { sdk.sdkState.value == SdkState.LOGGED_CONNECTED }
    }

    @After
    fun tearDown() {
        // Guarded because some tests start no stub or fail before the SDK exists.
        if (::sdk.isInitialized) sdk.logout()
        if (::backend.isInitialized) backend.stop()
    }

    /**
     * Turns the callbacks into a future that holds null on success and the error otherwise; the
     * wait fails after 30 s.
     */
    private fun wager(start: Boolean): Throwable? = CompletableFuture<Throwable?>().also { outcome ->
        val onSuccess = { outcome.complete(null); Unit }
        val onError = { e: Throwable -> outcome.complete(e); Unit }
        if (start) sdk.wageringStart(onSuccess, onError) else sdk.wageringEnd(onSuccess, onError)
    }.get(30, TimeUnit.SECONDS)

    @Test
    fun loginChecksWithTheClientKeyAndBrandAndLogoutReturnsToIdle() {
        connect()
        assertEquals(CheckResponseStatus.ALLOWED, sdk.checkResult().checkResponseStatus)
        val first = backend.checks.single()
        // No brand is set before login, so the first check carries none; customData is the third
        // login argument.
        assertEquals(listOf("alice", "custom", null), listOf(first.userId, first.customData, first.brand))
        sdk.updateClientBrand("brand-1")
        // Forced, so a new check reaches the stub and carries the brand set just before.
        sdk.liteCheck(force = true)
        assertEquals("brand-1", backend.checks.last().brand)
        sdk.logout()
        assertEquals(emptyCheckResult, sdk.checkResult())
        assertEquals(SdkState.SLEEP_CONNECTED, sdk.sdkState.value)
    }

    @Test
    fun loginWithTheBackEndDownEndsInErrorWithADeniedResult() {
        // The port was just bound and released, so no server answers there; a login check gets a
        // single attempt, as in CheckerTest.
        val closedPort = ServerSocket(0).use { it.localPort }
        sdk = XpointSdk(null, "http://localhost:$closedPort", EnvironmentType.CUSTOM)
        sdk.login("alice", "key-1", null)
        eventually { sdk.sdkState.value == SdkState.LOGGED_ERROR }
        val result = sdk.checkResult()
        assertEquals(CheckResponseStatus.DENIED, result.checkResponseStatus)
        assertTrue(result.errors!!.single().description.startsWith("No result after 1 attempt(s): "))
    }

    @Test
    fun intervalChecksFollowEachResultUntilLogout() {
        connect(intervalSeconds = 1)
        eventually { backend.checks.size >= 3 }
        sdk.logout()
        val checks = backend.checks.size
        // 3.5 s is more than three one-second intervals, so seeing no new check shows that the
        // interval loop ended with logout.
        Thread.sleep(3500)
        assertEquals(checks, backend.checks.size)
    }

    @Test
    fun wageringRunsAForceCheckAndEndsBackInTheSession() {
        connect()
        assertNull(wager(start = true))
        assertEquals(SdkState.ALLOWED, sdk.sdkState.value)
        assertEquals(CheckRequestType.WAGERING_START, backend.checks.last().checkRequestType)
        assertTrue(sdk.checkResult().jwt!!.startsWith("jwt.alice."))
        assertNull(wager(start = false))
        assertEquals(SdkState.LOGGED_CONNECTED, sdk.sdkState.value)

        // Logging in as mallory without a logout switches the user. The refused check still leaves
        // LOGGED_CONNECTED, and only the wagering start turns the state into DENIED.
        sdk.login("mallory", null, null)
        eventually { sdk.sdkState.value == SdkState.LOGGED_CONNECTED }
        assertEquals("User mallory is refused", wager(start = true)!!.message)
        assertEquals(SdkState.DENIED, sdk.sdkState.value)
        assertEquals("Wagering has not started", wager(start = false)!!.message)
    }

    @Test
    fun resultsAreEmittedAndLiteCheckIsCachedUnlessForced() {
        val emitted = mutableListOf<CheckResponseStatus>()
        val collector = CoroutineScope(Dispatchers.Default)
        connect()
        // Collected on another thread, so emitted is touched only under its lock.
        sdk.checkResultFlow.onEach { synchronized(emitted) { emitted += it.checkResponseStatus } }.launchIn(collector)
        eventually { synchronized(emitted) { CheckResponseStatus.ALLOWED in emitted } }
        val checks = backend.checks.size
        // Of two unforced lite checks, only the first reaches the stub, and the second returns an
        // equal result. A forced one sends a new request, and its id becomes the current result's.
        val lite = sdk.liteCheck(force = false)
        assertEquals(lite, sdk.liteCheck(force = false))
        assertEquals(checks + 1, backend.checks.size)
        assertNotEquals(lite.requestId, sdk.liteCheck(force = true).requestId)
        assertEquals(checks + 2, backend.checks.size)
        assertEquals(backend.checks.last().userRequestId, sdk.checkResult().requestId)
        sdk.logout()
        eventually { synchronized(emitted) { emitted.last() == CheckResponseStatus.IDLE } }
    }

    @Test
    fun eachCheckedAttemptSendsItsMetric() {
        connect()
        eventually { backend.metrics.any { it.requestId == sdk.checkResult().requestId } }
        assertEquals("Start checking...", backend.metrics.first().progress.first())
    }

    @Test(timeout = 30_000)
    fun enabledTimeoutEndsARequestThatGetsNoAnswer() {
        // The socket accepts connections into its backlog but never reads or answers, so only the
        // enabled timeout ends the request, within the 25 s wait.
        ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { silent ->
            sdk = XpointSdk(null, "http://localhost:${silent.localPort}", EnvironmentType.CUSTOM)
            sdk.enableTimeout()
            sdk.login("alice", "key-1", null)
            eventually(25) { sdk.sdkState.value == SdkState.LOGGED_ERROR }
            assertTrue(sdk.checkResult().errors!!.single().description.contains("timed out"))
        }
    }
}
