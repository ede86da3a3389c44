/*
 * XpointSdkApi is what XpointSdk implements: two state flows to observe, calls for login and
 * settings, and callbacks that report wagering outcomes.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.flow.StateFlow

/**
 * The SDK's public interface.
 */
interface XpointSdkApi {
    /**
     * toResult copies the back end's area into this public type.
     */
    data class JurisdictionArea(val id: String, val name: String)

    val checkResultFlow: StateFlow<CheckResult>
    val sdkState: StateFlow<SdkState>

    fun updateClientKey(clientKey: String)
    fun enableTimeout()
    fun login(userId: String, client: String?, customData: String?)
    fun updateClientBrand(brand: String?)
    fun logout()
    fun wageringStart(onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    fun wageringEnd(onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    fun checkResult(): CheckResult
    fun liteCheck(force: Boolean): CheckResult
}

/**
 * The settings that sessions are made from.
 */
interface ConfigurationProvider {
    var client: String
    var userId: String?
    var gameUrl: String?
    var customData: String?
    var clientBrand: String?
}
