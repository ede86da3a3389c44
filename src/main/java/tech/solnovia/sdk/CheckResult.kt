package tech.solnovia.sdk

import kotlinx.serialization.Serializable
import tech.solnovia.freeze
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus

@Serializable
enum class CheckResponseStatus { IDLE, WAITING, ALLOWED, DENIED }

data class CheckResult(
    val requestId: String?,
    val checkResponseStatus: CheckResponseStatus,
    val errors: List<CheckResponseError>?,
    /** Seconds. */
    val nextCheckInterval: Int,
    val nextCheckType: CheckRequestType,
    val jwt: String?,
    val jurisdictionArea: XpointSdkApi.JurisdictionArea? = null,
    val userId: String?,
    val clientId: String?,
    val country: String?,
    val state: String?,
    val latitude: Double?,
    val longitude: Double?,
)

/**
 * Shared frozen result for when no check status exists yet: idle, no errors, zero interval.
 */
internal val emptyCheckResult = freeze(
    CheckResult(
        requestId = null,
        checkResponseStatus = CheckResponseStatus.IDLE,
        errors = null,
        nextCheckInterval = 0,
        nextCheckType = CheckRequestType.INTERVAL,
        jwt = null,
        userId = null,
        clientId = null,
        country = null,
        state = null,
        latitude = null,
        longitude = null,
    )
)
/**
 * Same as the empty result but with WAITING status, for a check that is in progress.
 */
internal val waitingEmptyCheckResult = freeze(
    CheckResult(
        requestId = null,
        checkResponseStatus = CheckResponseStatus.WAITING,
        errors = null,
        nextCheckInterval = 0,
        nextCheckType = CheckRequestType.INTERVAL,
        jwt = null,
        userId = null,
        clientId = null,
        country = null,
        state = null,
        latitude = null,
        longitude = null,
    )
)

/**
 * A null status maps to the shared idle result rather than a new instance.
 */
internal fun CheckStatus?.toResult(): CheckResult =
    if (this == null) emptyCheckResult
    else freeze(
        CheckResult(
            requestId = requestId,
            checkResponseStatus = status,
            errors = errors.ifEmpty { null }?.toList(),
            nextCheckInterval = nextCheckInterval,
            nextCheckType = nextCheckType,
            jwt = jwt,
            jurisdictionArea = jurisdictionArea?.let {
                // Converts the area into the public API type, keeping only id and name.
                XpointSdkApi.JurisdictionArea(
                    id = it.id,
                    name = it.name,
                )
            },
            userId = userId,
            clientId = clientId,
            country = country,
            state = state,
            latitude = latitude,
            longitude = longitude
        )
    )
