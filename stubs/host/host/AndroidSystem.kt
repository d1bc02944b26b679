/*
 * Host stand-in for what a device and the Flutter engine do around the app, which these machines
 * lack; Robolectric is the Android host. Shared by the start example and the tests. It starts
 * MainActivity as the launcher does, plays the Dart side on the channels that the activity
 * registered, runs each service that the app starts with the intent it was given, binds the tile,
 * delivers broadcasts and lets the app's background work finish before the next step. It builds
 * no channel, tunnel or service of the app's by itself.
 */
package host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import online.evdefen.vpn.MainActivity
import online.evdefen.vpn.vpn.EvdefenVpnService
import online.evdefen.vpn.vpn.VpnTileService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import vpnlibs.Vpnlibs

/** A channel's answer, as the Dart side gets it. */
data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null,
                 val implemented: Boolean = true) {
    override fun toString() = when {
        !implemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "success ${json(value)}"
    }
}

fun json(value: Any?): String =
    if (value is String) JSONObject.quote(value) else JSONObject.wrap(value).toString()

class AndroidSystem(private val print: (String) -> Unit = {}) {
    init {
        // A new process: the app's and the stand-ins' state as at a start.
        EvdefenVpnService.currentState = "disconnected"
        Vpnlibs.tunnels.clear()
        Vpnlibs.tun2socksStop()
        ShadowVpnServiceBuilder.lastTun = null
        ShadowVpnService.setPrepareResult(null) // consent given before; see consentNeeded
    }

    val app = RuntimeEnvironment.getApplication()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = mutableListOf<Any?>()
    val startedActivities = mutableListOf<Intent>()
    private val services = LinkedHashMap<String, Service>()
    private var startId = 0
    val tile: VpnTileService by lazy { Robolectric.buildService(VpnTileService::class.java).create().get() }
    private val vpnService get() = services[EvdefenVpnService::class.java.name] as EvdefenVpnService?

    init {
        listen()
    }

    /** The process ends: each service the app started is destroyed. */
    fun destroy() = services.values.forEach { it.onDestroy() }

    /** A new listener on the state events, as the Dart side subscribes. */
    fun listen() = messenger.listen("online.evdefen.vpn/vpn_events", object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events += event
            print("event: ${json(event)}")
        }
    })

    /** The Dart side's call on online.evdefen.vpn/[channel]; then the system runs what it started. */
    fun call(channel: String, method: String, arguments: Any? = null, settle: Boolean = true): Reply? {
        var reply: Reply? = null
        fun answer(r: Reply) { reply = r; print("<- $r") }
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply(null, errorCode, errorMessage))
            override fun notImplemented() = answer(Reply(null, implemented = false))
        }
        if (!messenger.invokeMethod("online.evdefen.vpn/$channel", method, arguments, result)) {
            answer(Reply(null, "MISSING_PLUGIN", "nothing handles online.evdefen.vpn/$channel"))
        }
        if (settle) settle()
        return reply
    }

    /** VpnService.prepare asks for consent from now on, until it is given. */
    fun consentNeeded() = ShadowVpnService.setPrepareResult(
        Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))

    /** The user answers the consent screen; false when none is showing. */
    fun consent(granted: Boolean): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent,
            if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        settle()
        return true
    }

    fun revoke(): Boolean {
        val service = vpnService ?: return false
        service.onRevoke()
        settle()
        return true
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The user taps a notification's action; false when there is no such action. */
    fun tapNotificationAction(title: String): Boolean {
        val action = notifications().flatMap { it.actions.orEmpty().asList() }
            .find { it.title.toString() == title } ?: return false
        action.actionIntent.send()
        settle()
        return true
    }

    /** Another app on the device. */
    fun install(packageName: String, label: String, system: Boolean) {
        val info = ApplicationInfo().also {
            it.packageName = packageName
            it.nonLocalizedLabel = label
            if (system) it.flags = ApplicationInfo.FLAG_SYSTEM
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = info
        })
    }

    /** An exception that nothing catches, on a thread of its own. */
    fun crash(message: String) = Thread({ throw IllegalStateException(message) }, "worker").run {
        start()
        join()
    }

    fun tileListen() = tile.onStartListening().also { settle() }

    fun tileClick() = tile.onClick().also { settle() }

    /** Starts what the app asked for and waits for its background work, until nothing is left. */
    fun settle() {
        do {
            val started = startServices()
            val waited = awaitBackgroundWork()
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                startedActivities += intent
                print("activity started: $intent")
            }
        } while (started || waited)
    }

    /** Hands each intent the app sent to its service, creating the service on its first one. */
    fun startServices(): Boolean {
        var started = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return started
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, ++startId)
            started = true
        }
    }

    /** Waits for the coroutines of each service, all but its endless notification timer. */
    private fun awaitBackgroundWork(): Boolean = runBlocking {
        var waited = false
        withTimeout(30_000) {
            for (service in services.values) {
                val scope = field(service, "serviceScope") as? CoroutineScope ?: continue
                while (true) {
                    val timer = field(service, "timerJob")
                    val pending = scope.coroutineContext.job.children.filter { it !== timer }.toList()
                    if (pending.isEmpty()) break
                    waited = true
                    withTimeoutOrNull(100) { pending.forEach { it.join() } }
                }
            }
        }
        waited
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.declaredFields.find { it.name == name }?.apply { isAccessible = true }?.get(owner)
}
