/*
 * Checks under Robolectric that device info reports android and the Play Integrity token, and that
 * the token is fetched only once, counted through the attestation provider's warnings.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnvironmentTest {
    /**
     * get() makes a failure on the worker thread fail the test, and let {} makes the test return
     * Unit.
     */
    @Test
    fun deviceInfoCarriesTheIntegrityAnswerWhichIsAskedForOnce() = Executors.newSingleThreadExecutor().submit {
        // Off the main thread, as the SDK asks.
        val warnings = mutableListOf<String>()
        Logger.setLogWriters(object : LogWriter() {
            override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
                if (tag == "AttestationStatusProvider" && severity == Severity.Warn) warnings += message
            }
        })
        val context = RuntimeEnvironment.getApplication()
        val environment = Environment(context)
        val deviceInfo = environment.getDeviceInfo()
        val expected = AttestationStatusProvider(context) { environment.deviceId }.getPlayIntegrityApiToken()
        assertEquals(listOf("android", expected), listOf(deviceInfo.platform, deviceInfo.integrityToken))
        assertEquals(4, warnings.size)
        // The count stays at 4 on a second call, so the token is not asked for again.
        assertEquals(deviceInfo, environment.getDeviceInfo())
        assertEquals(4, warnings.size)
    }.get().let {}
}
