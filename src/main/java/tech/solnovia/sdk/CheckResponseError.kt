package tech.solnovia.sdk

import kotlinx.serialization.Serializable

/**
 * An error entry with a numeric code and description, as carried in a check response.
 */
@Serializable
data class CheckResponseError(
    val code: Int,
    val description: String,
)
