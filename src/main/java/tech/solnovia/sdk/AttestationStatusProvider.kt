/*
 * Fetches a Play Integrity token for the device on the calling thread and caches the first result
 * in an atomic reference, so later calls return it without a new request. The nonce is URL-safe
 * Base64 of a fixed prefix plus the device id. Each attempt waits up to the timeout, and if every
 * attempt fails, an error message is cached in place of a token.
 */
package tech.solnovia.sdk

import android.content.Context
import android.util.Base64

import co.touchlab.kermit.KLogging

import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest

import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`

import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.TimeoutCancellationException

import tech.solnovia.AtomicReference

internal class AttestationStatusProvider(
    private val context: Context,
    deviceIdProvider: () -> String,
) {
    companion object: KLogging() {
        /**
         * Milliseconds per attempt, passed to Tasks.await.
         */
        private const val INTEGRITY_TOKEN_TIMEOUT = 10000L
        private const val DEFAULT_MAX_ATTEMPTS = 2
    }

    private val storedJwsRef = AtomicReference<String?>(null)
    /**
     * Read once at construction; an empty id makes every call return a fixed string without
     * touching the cache.
     */
    private val deviceId: String = deviceIdProvider()

    internal fun getPlayIntegrityApiToken(): String {
        if (deviceId.isEmpty()) {
            return `Deobfuscator$sdk$Release`.getString(-1490637294444L)
        }

        // Whatever is cached, a token or a failure message, is returned as is, so a cached failure
        // is not retried by this instance.
        storedJwsRef.value?.let { return it }

        val nonce: String = Base64.encodeToString(
            (`Deobfuscator$sdk$Release`.getString(-1494932261740L) + deviceId).toByteArray(StandardCharsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )

        var lastErrorMessage: String? = null
        // With two attempts, a timeout on the first and a success on the second caches and returns
        // the second token; timeouts leave lastErrorMessage unchanged.
        repeat(DEFAULT_MAX_ATTEMPTS) {
            var jws: String? = null
            try {
                val integrityManager = IntegrityManagerFactory.create(context)
                val integrityTokenResponse = integrityManager
                    .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())

                jws = Tasks.await(integrityTokenResponse, INTEGRITY_TOKEN_TIMEOUT, TimeUnit.MILLISECONDS)
                    .token()
                logger.d(`Deobfuscator$sdk$Release`.getString(-2040393108332L))

            } catch (e: Throwable) {
                when (e) {
                    is TimeoutCancellationException,
                    is TimeoutException -> {
                        // Just ignore and retry
                    }
                    is ExecutionException -> {
                        logger.w(`Deobfuscator$sdk$Release`.getString(-2199306898284L), e)
                        // The wrapped cause's message is preferred, because a failed task arrives
                        // wrapped in ExecutionException.
                        lastErrorMessage = e.cause?.message ?: e.message
                            ?: `Deobfuscator$sdk$Release`.getString(-2289501211500L)
                    }
                    else -> {
                        logger.w(`Deobfuscator$sdk$Release`.getString(-2366810622828L), e)
                        // Unknown exception, remember its message.
                        lastErrorMessage = e.message ?: `Deobfuscator$sdk$Release`.getString(-2551494216556L)
                    }
                }
            }
            jws?.let {
                storedJwsRef.value = it
                return it
            }
        }

        // The failure message is cached as well
        return (lastErrorMessage ?: `Deobfuscator$sdk$Release`.getString(-2628803627884L))
            .also { storedJwsRef.value = it }
    }
}
