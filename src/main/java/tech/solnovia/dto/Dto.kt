/*
 * Serializable messages exchanged with the back end through XpointApi. ClientInfo goes to the
 * check endpoint directly, and inside a CommonRequest to force/init. The reply to a check is a
 * CheckStatus, which toResult turns into the public CheckResult. The force flow returns a job id
 * in ForceCheckInitResponse, which is sent back in ForceCheckStatusRequest to get a
 * ForceCheckResultResponse. MetricRequest goes to the metrics endpoint.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.sdk.CheckResponseError
import tech.solnovia.sdk.CheckResponseStatus
import tech.solnovia.sdk.EnvironmentType

/**
 * A CheckStatus's nextCheckType is what Session.updateCheckResult passes to runCheck when it
 * schedules the next check.
 */
@Serializable
enum class CheckRequestType {
    INTERVAL, FORCE, WAGERING_START;

    /** Force and wagering-start checks go through the force flow. */
    val isForceCheck: Boolean
        get() = this != INTERVAL
}

@Serializable
enum class CheckPhase { INITIAL, RECHECK }

/**
 * The jobStatus of a ForceCheckResultResponse.
 */
@Serializable
enum class ForceCheckStatus { PENDING, COMPLETED, FAILED }

@Serializable
data class DebugInfo(val message: String?)

@Serializable
data class JurisdictionArea(val id: String, val name: String)

/**
 * Session.toSystemInfo fills wageringStartTimestamp from startTimestamp, which is set in
 * milliseconds by wageringStart and cleared by wageringEnd.
 */
@Serializable
data class SystemInfo(val environment: EnvironmentType, val wageringStartTimestamp: Long?)

/**
 * Environment.getDeviceInfo builds this: platform is "jvm" or "android", and integrityToken is
 * null without an Android context.
 */
@Serializable
data class DeviceInfo(val deviceId: String, val platform: String, val integrityToken: String?)

@Serializable
data class ClientInfo(
    val sessionId: String,
    val userRequestId: String,
    val userId: String,
    val serialNumber: Int,
    val system: SystemInfo,
    val device: DeviceInfo,
    val brand: String?,
    val customData: String,
    val checkRequestType: CheckRequestType,
    val checkPhase: CheckPhase,
    val originClientId: String,
    val jurisdictionArea: JurisdictionArea?,
)

/**
 * Properties with defaults may be absent from the JSON, but the others must be present or decoding
 * fails. nextCheckInterval sets when the next check is due: 30 schedules it 30000 ms after the
 * result arrives.
 */
@Serializable
data class CheckStatus(
    val errors: List<CheckResponseError>,
    val requestId: String?,
    val status: CheckResponseStatus,
    /** Seconds. */
    val nextCheckInterval: Int,
    val nextCheckType: CheckRequestType,
    val debugInfo: DebugInfo?,
    val jwt: String? = null,
    val jurisdictionArea: JurisdictionArea? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)

@Serializable
data class CommonRequest(val clientInfo: ClientInfo)

/**
 * debugInfo has no default, so a reply without it fails to decode.
 */
@Serializable
data class ForceCheckInitResponse(val jobId: String?, val debugInfo: DebugInfo)

/**
 * jobId is the one returned by ForceCheckInitResponse.
 */
@Serializable
data class ForceCheckStatusRequest(val jobId: String, val userData: ClientInfo)

/**
 * Only jobStatus is required, so a pending job's reply may carry nothing else.
 */
@Serializable
data class ForceCheckResultResponse(
    val jobStatus: ForceCheckStatus,
    val data: CheckStatus? = null,
    val jwt: String? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val debugInfo: DebugInfo? = null,
)

/**
 * Times of one check attempt, in milliseconds, with the progress texts of its session.
 */
@Serializable
data class MetricRequest(
    val requestId: String,
    val sessionId: String,
    val userId: String,
    val checkRequestType: CheckRequestType,
    val totalMillis: Long,
    val initForceMillis: Long?,
    val forceResultMillis: List<Long>,
    val sinceWageringStartMillis: Long?,
    val progress: List<String>,
)
