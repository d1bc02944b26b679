/*
 * Connects the Flutter UI to EvdefenVpnService. Method calls check VPN consent, save the connect
 * parameters in SharedPreferences and send start or stop intents to the service. A broadcast
 * receiver turns the service's state broadcasts into maps sent on the event channel. currentState
 * mirrors the last state seen, and eventSink is set only while Flutter listens. If consent is
 * missing, connect arguments wait in pendingConnectArgs until onVpnPermissionResult is called, and
 * dispose unregisters the receiver and detaches the method handler.
 */
package online.evdefen.vpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import online.evdefen.vpn.MainActivity

/**
 * VpnChannel wires the VPN MethodChannel and EventChannel inside MainActivity.
 *
 * MethodChannel "online.evdefen.vpn/vpn":
 *   - "prepare"           → calls VpnService.prepare(); returns true if already granted
 *   - "connect"           → Map with config_json etc., starts EvdefenVpnService
 *   - "disconnect"        → stops EvdefenVpnService
 *   - "getStatus"         → returns current state string
 *   - "getConnectedInfo"  → returns last saved protocol and server_host
 *
 * EventChannel "online.evdefen.vpn/vpn_events":
 *   - Streams {state, error_msg} maps from EvdefenVpnService broadcasts
 */
class VpnChannel(
    private val activity: MainActivity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "VpnChannel"
        const val METHOD_CHANNEL = "online.evdefen.vpn/vpn"
        const val EVENT_CHANNEL = "online.evdefen.vpn/vpn_events"

        const val KEY_PROTOCOL = "protocol"
        const val KEY_CONFIG_JSON = "config_json"
        const val KEY_SERVER_HOST = "server_host"
        const val KEY_SERVER_PORT = "server_port"
        const val KEY_KILL_SWITCH = "kill_switch"

        /**
         * prepare and connect share this request code, so the dialog result cannot show which call
         * launched it. onVpnPermissionResult handles both: on a grant it does nothing unless a
         * connect is pending.
         */
        const val REQUEST_VPN_PERMISSION = 100

        // SharedPreferences name for persisting last VPN config
        const val PREFS_VPN = "vpn_last_config"
    }

    private val methodChannel =
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
    private val eventChannel =
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)

    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds connect arguments only while the consent dialog is open. A second connect during that
     * time replaces them.
     */
    private var pendingConnectArgs: Map<*, *>? = null
    /**
     * Overwritten in init from EvdefenVpnService.currentState, then updated by every state
     * broadcast.
     */
    private var currentState: String = "disconnected"

    // BroadcastReceiver to forward service state updates to Flutter EventChannel
    private val stateReceiver = object : BroadcastReceiver() {
        // Broadcasts without a state extra are ignored. currentState is updated even when no
        // Flutter listener is attached, and error_msg is added only when present.
        override fun onReceive(ctx: Context, intent: Intent) {
            val state = intent.getStringExtra(EvdefenVpnService.EXTRA_STATE) ?: return
            val errorMsg = intent.getStringExtra(EvdefenVpnService.EXTRA_ERROR_MSG)
            currentState = state

            val event = mutableMapOf<String, String>("state" to state)
            if (errorMsg != null) event["error_msg"] = errorMsg
            eventSink?.success(event)
        }
    }

    init {
        // Read current state from service
        currentState = EvdefenVpnService.currentState

        methodChannel.setMethodCallHandler(this)

        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                eventSink = sink
                // Send current state immediately if connected
                val state = EvdefenVpnService.currentState
                // Only "connected" is replayed to a new listener. Other states reach it only with
                // the next broadcast, though getStatus still reports them.
                if (state == "connected") {
                    sink.success(mapOf("state" to state))
                }
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        val filter = IntentFilter(EvdefenVpnService.BROADCAST_STATE)
        // The flag overload of registerReceiver exists from Android 13. RECEIVER_NOT_EXPORTED
        // stops other apps from delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(stateReceiver, filter)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepare" -> handlePrepare(result)
            "connect" -> handleConnect(call.arguments as? Map<*, *>, result)
            "disconnect" -> handleDisconnect(result)
            "getStatus" -> result.success(currentState)
            "getConnectedInfo" -> {
                // Reads what startVpnService last saved, so it reflects the last connect attempt
                // rather than a confirmed connection. Both values are empty strings before any
                // connect.
                val prefs = activity.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE)
                val protocol = prefs.getString(KEY_PROTOCOL, "") ?: ""
                val serverHost = prefs.getString(KEY_SERVER_HOST, "") ?: ""
                result.success(mapOf("protocol" to protocol, "server_host" to serverHost))
            }
            else -> result.notImplemented()
        }
    }

    private fun handlePrepare(result: MethodChannel.Result) {
        val intent = VpnService.prepare(activity)
        // VpnService.prepare returns null once this app holds VPN consent.
        if (intent == null) {
            // Already granted
            result.success(true)
        } else {
            // Launch system permission dialog
            activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION)
            // false means the system dialog is now showing. On denial the outcome arrives as an
            // error event from onVpnPermissionResult, and on a grant no event is sent.
            result.success(false)
        }
    }

    private fun handleConnect(args: Map<*, *>?, result: MethodChannel.Result) {
        if (args == null) {
            result.error("INVALID_ARGS", "connect() requires a config map", null)
            return
        }

        // Check permission first
        val prepareIntent = VpnService.prepare(activity)
        if (prepareIntent != null) {
            // Save args, launch permission dialog, connect once permission is granted
            pendingConnectArgs = args
            activity.startActivityForResult(prepareIntent, REQUEST_VPN_PERMISSION)
            // The call succeeds at once even though nothing has started. The service is started
            // later from onVpnPermissionResult.
            result.success(null)
            return
        }

        try {
            startVpnService(args)
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN service", e)
            result.error("SERVICE_START_FAILED", e.message ?: "Failed to start VPN service", null)
        }
    }

    private fun handleDisconnect(result: MethodChannel.Result) {
        val stopIntent = Intent(activity, EvdefenVpnService::class.java).apply {
            action = EvdefenVpnService.ACTION_STOP
        }
        // The result returns before the service stops. The disconnected state reaches Flutter
        // later through the broadcast receiver.
        activity.startService(stopIntent)
        result.success(null)
    }

    /** Handles the result of the VPN permission request. */
    fun onVpnPermissionResult(granted: Boolean) {
        if (granted) {
            pendingConnectArgs?.let { startVpnService(it) }
        } else {
            eventSink?.success(mapOf("state" to "error", "error_msg" to "VPN permission denied"))
        }
        // Cleared after a grant or a denial, so a later grant can never reuse stale arguments.
        pendingConnectArgs = null
    }

    private fun startVpnService(args: Map<*, *>) {
        @Suppress("UNCHECKED_CAST")
        val splitPkgs = ArrayList<String>((args["split_tunnel_packages"] as? List<String>) ?: emptyList())
        val protocol = args[KEY_PROTOCOL] as? String ?: "awg"
        var configJson = args[KEY_CONFIG_JSON] as? String ?: ""
        val serverHost = args[KEY_SERVER_HOST] as? String ?: ""
        // Flutter's codec delivers small integers as Int, so 443 arrives as 443. A value sent as
        // Long fails this cast and becomes 0.
        val serverPort = (args[KEY_SERVER_PORT] as? Int) ?: 0
        val killSwitch = args[KEY_KILL_SWITCH] as? Boolean ?: false

        // If XHTTP-only override is set and protocol is xray, swap config now (before saving).
        val xhttpOverride = activity.getSharedPreferences("vpn_xhttp_override", Context.MODE_PRIVATE)
            .getString("config", null)
        // The override applies only to xray. For example, protocol "awg" keeps its own config even
        // when an override is stored.
        if (xhttpOverride != null && protocol == "xray") {
            Log.i(TAG, "startVpnService: using xhttp_override config")
            configJson = xhttpOverride
            // protocol stays "xray", configJson points to the xhttp override
        }

        // Persist actual connect parameters.
        activity.getSharedPreferences(PREFS_VPN, Context.MODE_PRIVATE).edit()
            .putString(KEY_PROTOCOL, protocol)
            .putString(KEY_CONFIG_JSON, configJson)
            .putString(KEY_SERVER_HOST, serverHost)
            .putInt(KEY_SERVER_PORT, serverPort)
            .putBoolean(KEY_KILL_SWITCH, killSwitch)
            .apply()

        // The extras match the values just saved, including any override config, so the service
        // and getConnectedInfo agree. The split-tunnel list goes only into the intent and is not
        // saved.
        val serviceIntent = Intent(activity, EvdefenVpnService::class.java).apply {
            action = EvdefenVpnService.ACTION_START
            putExtra(KEY_PROTOCOL, protocol)
            putExtra(KEY_CONFIG_JSON, configJson)
            putExtra(KEY_SERVER_HOST, serverHost)
            putExtra(KEY_SERVER_PORT, serverPort)
            putExtra(KEY_KILL_SWITCH, killSwitch)
            putStringArrayListExtra(EvdefenVpnService.EXTRA_SPLIT_TUNNEL_PKGS, splitPkgs)
        }

        // A service started this way must call startForeground soon after, or Android stops it.
        activity.startForegroundService(serviceIntent)

        Log.i(TAG, "VPN service started: protocol=$protocol")
    }

    fun dispose() {
        try {
            // unregisterReceiver throws if the receiver is already gone, so a repeated dispose is
            // ignored rather than crashing.
            activity.unregisterReceiver(stateReceiver)
        } catch (_: Exception) {}
        methodChannel.setMethodCallHandler(null)
    }
}
