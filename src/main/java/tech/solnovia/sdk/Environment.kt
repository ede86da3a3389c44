package tech.solnovia.sdk

import android.content.Context
import tech.solnovia.Storage
import tech.solnovia.dto.DeviceInfo
import tech.solnovia.uuid

/**
 * The device: an id kept in Storage.main and, with an Android context, its integrity token.
 */
class Environment(context: Context?) {
    val deviceId: String = runCatching { Storage.main.read(DEVICE_ID_FILE).decodeToString() }.getOrNull()
        ?: uuid().also { Storage.main.write(DEVICE_ID_FILE, it.encodeToByteArray()) }

    val platform: String = if (context == null) "jvm" else "android"

    private val attestation = context?.let { AttestationStatusProvider(it) { deviceId } }

    fun getDeviceInfo() = DeviceInfo(deviceId, platform, attestation?.getPlayIntegrityApiToken())

    private companion object {
        const val DEVICE_ID_FILE = ".deviceId"
    }
}
