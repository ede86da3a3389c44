/*
 * Bridges React Native JavaScript calls to one XpointSdk instance. JS must call prepare with a
 * client key first. That call fetches the SDK, subscribes to its check-result flow and enables its
 * timeout. Until it succeeds, every other method that touches the SDK rejects its promise with
 * "Prepare SDK first". Each emission of the check-result flow is collected on a dedicated
 * single-thread coroutine context and forwarded to JS as a payload-less "checkResultChanged"
 * event. The module listens to host lifecycle events so it can cancel that collection and release
 * the thread when the host is destroyed.
 */
package tech.solrero

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.newSingleThreadContext
import tech.solnovia.sdk.XpointSdk

class XpointModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    init {
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * Dedicated thread named "XpointModule" that runs flow collection; it is released only in
     * onHostDestroy.
     */
    private val flowContext = newSingleThreadContext("XpointModule")
    private val flowScope = CoroutineScope(flowContext)
    private var instance: XpointSdk? = null
    private var client: String? = null
    /**
     * Set true only after prepare finishes every setup step, so methods check it before
     * dereferencing instance with !!.
     */
    private var initialized: Boolean = false
    private var safetyNetKey: String? = null

    override fun getName(): String = "Xpoint"


    override fun onHostDestroy() {
        // Cancelling the scope stops flow collection before the context's thread is closed.
        flowScope.cancel()
        flowContext.close()
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
    }

    @ReactMethod
    fun setSafetyNetKey(key: String, promise: Promise) {
        safetyNetKey = key
        promise.resolve(true)
    }

    @ReactMethod
    fun prepare(clientKey: String, promise: Promise) {
        // A repeat prepare does not subscribe again. The same key resolves at once, and a
        // different key, such as "b" after "a", is only pushed to the existing SDK.
        if (initialized) {
            if (client != clientKey) {
                client = clientKey
                instance!!.updateClientKey(clientKey)
            }
            promise.resolve(true)
            return
        }

        try {
            val instance =
                XpointSdk.getInstance(reactContext)
            instance.updateClientKey(clientKey)
            // launchIn starts collecting immediately on flowScope. The event carries null, so JS
            // must call checkResult to read the new value.
            instance.checkResultFlow
                .onEach {
                    sendEvent("checkResultChanged", null)
                }
                .launchIn(flowScope)
            instance.enableTimeout()
            // Fields are assigned only after setup succeeds, so an Error thrown above leaves
            // initialized false and a later prepare retries from scratch.
            this.instance = instance
            client = clientKey
            initialized = true
            promise.resolve(true)
        } catch (e: Error) {
            promise.reject("Initialization failed", e.message)
        }
    }

    @ReactMethod
    fun login(
        userId: String, customData: String? = null, promise: Promise
    ) {
        if (!initialized) {
            promise.reject("IllegalStateException", "Prepare SDK first")
            return
        }
        try {
            // Uses the client key stored by prepare, then passes the brand as null right after
            // each login, following any earlier setBrand.
            instance!!.login(userId, client, customData)
            instance!!.updateClientBrand(null)
            promise.resolve(true)
        } catch (e: Error) {
            promise.reject(
                "Attempt to login failed", e.message
            )
        }
    }

    @ReactMethod
    fun setBrand(brand: String, promise: Promise) {
        if (!initialized) {
            promise.reject("IllegalStateException", "Prepare SDK first")
            return
        }
        try {
            instance!!.updateClientBrand(brand)
            promise.resolve(true)
        } catch (e: Error) {
            promise.reject(
                "Failed to update client brand", e.message
            )
        }
    }

    @ReactMethod
    fun logout(promise: Promise) {
        if (!initialized) {
            promise.reject("IllegalStateException", "Prepare SDK first")
            return
        }
        instance!!.logout()
        promise.resolve(true)
    }

    @ReactMethod
    fun startWagering(promise: Promise) {
        if (!initialized) {
            promise.reject("IllegalStateException", "Prepare SDK first")
            return
        }
        // The promise is settled asynchronously by the SDK's success or failure callback rather
        // than before this method returns.
        instance!!.wageringStart({ promise.resolve(true) }, { promise.reject(it) })
    }

    @ReactMethod
    fun stopWagering(promise: Promise) {
        if (!initialized) {
            promise.reject("IllegalStateException", "Prepare SDK first")
            return
        }
        instance!!.wageringEnd({ promise.resolve(true) }, { promise.reject(it) })
    }

    @ReactMethod
    fun checkResult(promise: Promise) {
        if (!initialized) {
            promise.reject("IllegalStateException", "Prepare SDK first")
            return
        }
        try {
            // asNativeMap turns the SDK result into a bridge map for JS. This call catches
            // Exception, while the other wrappers catch Error.
            promise.resolve(instance!!.checkResult().asNativeMap())
        } catch (e: Exception) {
            promise.reject("Error Getting Check Result", e)
        }
    }

    @ReactMethod
    fun liteCheck(force: Boolean, promise: Promise) {
        if (!initialized) {
            promise.reject("IllegalStateException", "Prepare SDK first")
            return
        }
        try {
            promise.resolve(instance!!.liteCheck(force).asNativeMap())
        } catch (e: Error) {
            promise.reject("Lite check failed", e.message)
        }
    }

    /**
     * Bodies are empty on purpose: events are emitted regardless of listeners, and these methods
     * exist only for the JS event-emitter API to call.
     */
    @ReactMethod
    fun addListener(eventName: String) {

    }

    @ReactMethod
    fun removeListeners(count: Int) {

    }

    @ReactMethod
    fun version(promise: Promise) {
        promise.resolve(VERSION)
    }

    @ReactMethod
    fun host(promise: Promise) {
        // Falls back to "prod" when getAndroidSystemProperty returns null for this property.
        promise.resolve(getAndroidSystemProperty("debug.xpoint.backend") ?: "prod")
    }

    private fun sendEvent(eventName: String, params: Any?) {
        // Emits through the RCTDeviceEventEmitter JS module, which delivers to listeners
        // subscribed under eventName.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    companion object {
        private const val VERSION = "5.0.0"
    }
}
