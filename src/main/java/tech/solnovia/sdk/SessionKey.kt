package tech.solnovia.sdk

/**
 * Only sessionId and clientBrand may be null.
 */
data class SessionKey(val clientKey: String, val userId: String, val sessionId: String?,
                      val clientBrand: String?, val environmentType: EnvironmentType)
