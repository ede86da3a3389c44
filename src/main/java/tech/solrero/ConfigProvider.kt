package tech.solrero

import tech.solnovia.sdk.ConfigurationProvider

/**
 * Each constructor argument backs a mutable override, so values can be changed after construction
 * through the ConfigurationProvider properties.
 */
class ConfigProvider(
    client: String, userId: String?, gameUrl: String? = null, customData: String? = null, clientBrand: String? = null,
) : ConfigurationProvider {
    override var client: String = client
    override var userId: String? = userId
    override var gameUrl: String? = gameUrl
    override var customData: String? = customData
    override var clientBrand: String? = clientBrand
}
