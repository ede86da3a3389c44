package tech.solnovia.sdk

import kotlinx.serialization.Serializable
import tech.solnovia.dto.CheckRequestType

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
