package tech.solrero

import android.os.SystemProperties
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import tech.solnovia.sdk.CheckResult

/**
 * The result's fields as a map for JS; a JavaOnlyMap needs none of React Native's native code.
 */
fun CheckResult.asNativeMap(): JavaOnlyMap = JavaOnlyMap.of(
    "requestId", requestId,
    "checkResponseStatus", checkResponseStatus.name,
    "errors", errors?.let { list -> JavaOnlyArray.from(list.map { JavaOnlyMap.of("code", it.code, "description", it.description) }) },
    "nextCheckInterval", nextCheckInterval,
    "nextCheckType", nextCheckType.name,
    "jwt", jwt,
    "jurisdictionArea", jurisdictionArea?.let { JavaOnlyMap.of("id", it.id, "name", it.name) },
    "userId", userId,
    "clientId", clientId,
    "country", country,
    "state", state,
    "latitude", latitude,
    "longitude", longitude,
)

/**
 * The Android system property [name]; null when it is unset or off Android.
 */
fun getAndroidSystemProperty(name: String): String? =
    runCatching { SystemProperties.get(name) }.getOrNull()?.ifEmpty { null }
