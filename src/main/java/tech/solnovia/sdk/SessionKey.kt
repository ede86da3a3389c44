package tech.solnovia.sdk

/**
 * Only sessionId and clientBrand may be null.
 */
data class SessionKey(val clientKey: String, val userId: String, val sessionId: String?,
                      val clientBrand: String?, val environmentType: EnvironmentType)

/**
 * Which back end is used: PROD, or one that the debug.xpoint.backend property or the console's port
 * names.
 */
@kotlinx.serialization.Serializable
enum class EnvironmentType { PROD, CUSTOM }
