/*
 * Runs the device VPN as a foreground service. Start and stop intents become coroutines on a
 * private IO scope, and each start builds a TUN interface, hands its file descriptor to a
 * protocol-specific VpnTunnel and reports the outcome. Server hostnames in the config JSON are
 * resolved to IP addresses before the TUN is established. A sequence counter, raised on every
 * start and stop, lets a start that has been overtaken undo its own work instead of claiming the
 * connection. State changes go out as a package-local broadcast and are mirrored in a shared
 * static field, while a one-second loop refreshes the ongoing notification with elapsed time and
 * traffic.
 */
package online.evdefen.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.InetAddress
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

import online.evdefen.vpn.MainActivity
import online.evdefen.vpn.R

/**
 * onStartCommand runs on the main thread, while startVpn, stopVpn and the timer loop run on
 * serviceScope's IO threads, so the fields below are shared across threads; activeJob, connectSeq
 * and currentState are volatile so those threads see each other's writes.
 */
class EvdefenVpnService : VpnService() {

    companion object {
        private const val TAG = "EvdefenVpnService"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1001

        /**
         * startVpn handles the protocol names "xray", "xray_xhttp", "awg", "hy2" and "openvpn";
         * any other value fails the start and sends an "error" broadcast.
         */
        const val EXTRA_PROTOCOL  = "protocol"
        const val EXTRA_KILL_SWITCH = "kill_switch"

        const val ACTION_START = "online.evdefen.vpn.START"
        const val ACTION_STOP  = "online.evdefen.vpn.STOP"

        /** Broadcast fired when VPN state changes. Extra: "state" = "connected"|"disconnected"|"error" */
        const val BROADCAST_STATE = "online.evdefen.vpn.STATE"
        const val EXTRA_STATE     = "state"
        /**
         * Added only when broadcastState receives a message, which happens on the error paths.
         */
        const val EXTRA_ERROR_MSG = "error_msg"

        /** Extra carrying the raw VPN config JSON. */
        const val EXTRA_CONFIG_JSON = "config_json"

        // Server endpoint — for metadata / display only, not used for dialing.
        const val EXTRA_SERVER_HOST = "server_host"
        const val EXTRA_SERVER_PORT = "server_port"

        /**
         * Holds the last state passed to broadcastState: "connected", "disconnected" or "error".
         * It is volatile because IO coroutines write it and other threads may read it without
         * receiving the broadcast.
         */
        @Volatile
        var currentState: String = "disconnected"

        /** List of package names that are routed through the VPN (split tunnel). */
        const val EXTRA_SPLIT_TUNNEL_PKGS = "split_tunnel_pkgs"
    }

    private var activeTunnel: VpnTunnel? = null
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * The SupervisorJob keeps one failing child (a start, a stop or the timer loop) from
     * cancelling the others; the whole scope is cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /** Active connect job — cancelled when a new ACTION_START arrives to prevent concurrent tunnels. */
    @Volatile private var activeJob: Job? = null
    /** Monotonic counter: incremented for every ACTION_START and ACTION_STOP so stale tunnel starts can bail out. */
    @Volatile private var connectSeq: Long = 0L

    /**
     * This connection metadata is set only after a start succeeds and has not been superseded; the
     * timer loop reads it to build the notification text.
     */
    private var connectedProtocol = ""
    private var connectedHost     = ""
    private var connectedSince    = 0L
    /**
     * These hold this app's UID traffic counters at connect time and serve as baselines, so the
     * notification shows only bytes moved since connecting.
     */
    private var rxBytesStart      = 0L
    private var txBytesStart      = 0L
    private var timerJob: Job?    = null
    private var activeKillSwitch  = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent comes from the system restarting the sticky service; no tunnel is started,
        // and the service stays sticky.
        if (intent == null) return START_STICKY
        when (intent.action) {
            ACTION_STOP -> {
                // Cancelling the start job and raising connectSeq both stop an in-flight start.
                // Cancellation sends it to its CancellationException handler, and if it finishes
                // anyway its seq no longer matches. The stop job becomes activeJob, so a following
                // START cancels it in turn.
                activeJob?.cancel()
                connectSeq++
                activeJob = serviceScope.launch { stopVpn() }
            }
            ACTION_START -> {
                // Promote to foreground immediately.
                startForeground(NOTIFICATION_ID, buildNotification("Подключение..."))
                val config = intent.getStringExtra(EXTRA_CONFIG_JSON)
                val protocol = intent.getStringExtra(EXTRA_PROTOCOL)
                // Both extras are required. If either is missing, an "error" broadcast goes out
                // and START_NOT_STICKY keeps the system from restarting the service for this
                // failed request.
                if (config.isNullOrEmpty() || protocol.isNullOrEmpty()) {
                    Log.w(TAG, "ACTION_START received without config or protocol — ignoring")
                    broadcastState("error", "Missing VPN config or protocol")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    return START_NOT_STICKY
                }
                val host = intent.getStringExtra(EXTRA_SERVER_HOST) ?: ""
                // The port defaults to 0 when absent and only appears in the log; the host also
                // goes into the notification text.
                val port = intent.getIntExtra(EXTRA_SERVER_PORT, 0)
                val killSwitch = intent.getBooleanExtra(EXTRA_KILL_SWITCH, false)
                val splitPkgs = intent.getStringArrayListExtra(EXTRA_SPLIT_TUNNEL_PKGS) ?: arrayListOf()
                // Cancel any previous in-flight connect attempt before starting a new one.
                activeJob?.cancel()
                // The pre-increment gives this attempt the new counter value, for example 4 after
                // 3; any later START or STOP raises it to 5 and marks this attempt stale.
                val mySeq = ++connectSeq
                activeJob = serviceScope.launch { startVpn(protocol, config, host, port, killSwitch, splitPkgs, mySeq) }
            }
        }
        return START_STICKY
    }

    /**
     * The system calls this when it takes the VPN away from the app; teardown then runs
     * asynchronously on serviceScope.
     */
    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked by system")
        serviceScope.launch { stopVpn() }
        super.onRevoke()
    }

    override fun onDestroy() {
        // Cancelling the scope first stops the timer loop and any pending start or stop. Because
        // those coroutines can no longer clean up, the tunnel is stopped synchronously with
        // runBlocking and the TUN is closed before the service goes away.
        serviceScope.cancel()
        runBlocking { activeTunnel?.stop() }
        closeTun()
        super.onDestroy()
    }

    // ---------------------------------------------------------------------------
    // VPN lifecycle
    // ---------------------------------------------------------------------------

    private suspend fun startVpn(
        protocol: String,
        configJson: String,
        host: String,
        port: Int,
        killSwitch: Boolean = false,
        splitPkgs: List<String> = emptyList(),
        seq: Long = 0L,
    ) {
        // These locals hold what this attempt itself created, so the error and cancellation paths
        // release exactly these objects and not a newer attempt's tunnel or descriptor.
        var tunnel: VpnTunnel? = null
        var pfd: ParcelFileDescriptor? = null
        try {
            Log.i(TAG, "Starting VPN: protocol=$protocol host=$host:$port killSwitch=$killSwitch splitPkgs=${splitPkgs.size}")

            // Extract TUN address from WireGuard/AWG Address field (supports "IP/prefix", "IP"
            // (bare IPv4 → /32), and comma-separated dual-stack "IPv4/32, IPv6/128").
            var tunAddress = "10.0.0.2/32"
            if (protocol == "awg") {
                try {
                    val addrField = JSONObject(configJson).optString("Address", "")
                    if (addrField.isNotEmpty()) tunAddress = addrField
                } catch (_: Exception) {}
            }
            Log.i(TAG, "TUN address: $tunAddress")

            // Tears down whatever tunnel and TUN a previous attempt left, so the service holds one
            // TUN at a time.
            activeTunnel?.stop()
            closeTun()

            // Pre-resolve the server hostname to IP before establishing TUN
            val resolvedConfig = when (protocol) {
                "awg"   -> preResolveAwgEndpoint(configJson)
                "xray", "xray_xhttp" -> preResolveXrayServer(configJson)
                "hy2"   -> preResolveHy2Host(configJson)
                else    -> configJson
            }

            pfd = buildTunInterface(host, killSwitch, splitPkgs, tunAddress).establish()
                ?: throw IllegalStateException("Failed to establish TUN interface (permission not granted?)")
            // The descriptor is recorded at once, so stopVpn or onDestroy can close it even while
            // the tunnel is still starting.
            tunInterface = pfd
            val tunFd = pfd.fd

            // Each tunnel receives only the integer fd, while the ParcelFileDescriptor stays with
            // this service and is closed through closeTun. OpenVPN gets configJson directly, which
            // equals resolvedConfig for it because no pre-resolve step applies.
            tunnel = when (protocol) {
                "xray", "xray_xhttp" -> XrayTunnel(this, resolvedConfig, tunFd)
                "awg"                -> AwgTunnel(this, resolvedConfig, tunFd)
                "hy2"                -> Hy2Tunnel(this, resolvedConfig, tunFd)
                "openvpn"            -> OpenVpnTunnel(this, configJson, tunFd)
                else -> throw IllegalArgumentException("Unknown protocol: $protocol")
            }
            // activeTunnel is set before start(), so a STOP that arrives mid-start reaches this
            // tunnel through stopVpn.
            activeTunnel = tunnel
            tunnel.start()

            // Guard: if a new ACTION_START or ACTION_STOP arrived while we were starting, don't broadcast connected.
            if (connectSeq != seq) {
                // Example: attempt 4 is still in start() when a STOP raises connectSeq to 5, so
                // once start() returns, 4 differs from 5 and the attempt tears itself down without
                // broadcasting.
                Log.w(TAG, "VPN $protocol start finished but superseded (seq=$seq, current=$connectSeq) — aborting")
                tunnel.stop()
                // activeTunnel is cleared only if it still points at this tunnel, and
                // closeTun(pfd) forgets tunInterface only if it is this descriptor, so a newer
                // attempt's objects survive.
                if (activeTunnel === tunnel) activeTunnel = null
                closeTun(pfd)
                return
            }

            // Save connection metadata and start 1-second notification updates.
            connectedProtocol = protocol
            connectedHost = host
            connectedSince = System.currentTimeMillis()
            // TrafficStats returns -1 (UNSUPPORTED) where per-UID stats are unavailable; clamping
            // to 0 keeps the baselines non-negative.
            rxBytesStart = TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(0)
            txBytesStart = TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(0)
            // The metadata above is written before the timer starts because the loop's first pass
            // reads it immediately.
            startTimerUpdates()

            broadcastState("connected")
            Log.i(TAG, "VPN connected via $protocol")
        } catch (e: CancellationException) {
            // Coroutine was cancelled — not a real error, don't show error state; stop what this
            // attempt already started, so that only the newer tunnel runs.
            Log.w(TAG, "VPN start cancelled for $protocol (superseded): ${e.message}")
            tunnel?.stop()
            closeTun(pfd)
            // Do NOT write crash log or broadcast error state.
        } catch (e: Throwable) {
            // Catching Throwable means errors as well as exceptions are reported here, including
            // an unknown protocol, a null establish() and a failing tunnel start.
            Log.e(TAG, "VPN start failed for $protocol", e)
            // If this attempt was already superseded (newer seq), skip error reporting entirely.
            if (connectSeq != seq) {
                Log.w(TAG, "Stale VPN error ignored for $protocol (superseded by seq=$connectSeq): ${e.message}")
                return
            }
            // For the current attempt, the failure is written to the crash log, this tunnel and
            // the current TUN are released, and an "error" broadcast carries the exception message
            // before the notification is removed.
            MainActivity.writeCrashLog("VPN start failed [$protocol]: ${e.stackTraceToString()}")
            tunnel?.stop()
            closeTun()
            broadcastState("error", e.message ?: "Unknown error")
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * Replaces the hostname in an AmneziaWG config's Endpoint field with a resolved IP.
     */
    private suspend fun preResolveAwgEndpoint(configJson: String): String {
        // Endpoint is split at its last colon: "name:51820" gives host "name" and port "51820". A
        // resolved IPv6 address is bracketed, so ::1 becomes "[::1]:51820".
        return try {
            val obj = JSONObject(configJson)
            val endpoint = obj.optString("Endpoint")
            if (endpoint.isEmpty()) return configJson
            val colonIdx = endpoint.lastIndexOf(':')
            // A result of -1 (no colon) or 0 (empty host) leaves nothing to resolve, so the config
            // is returned unchanged.
            if (colonIdx <= 0) return configJson
            val host = endpoint.substring(0, colonIdx)
            val port = endpoint.substring(colonIdx + 1)
            // Already an IP — skip
            if (host.matches(Regex("^[0-9.]+$")) || host.contains(':')) return configJson
            // The blocking lookup runs on the IO dispatcher, and hostAddress is the first address
            // the resolver returns.
            val ip = withContext(Dispatchers.IO) {
                InetAddress.getByName(host).hostAddress
            }
            Log.d(TAG, "Pre-resolved AWG endpoint: $host -> $ip")
            obj.put("Endpoint", if (ip.contains(':')) "[$ip]:$port" else "$ip:$port")
            obj.toString()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded start stops here instead of being treated
            // as a lookup failure; any other error, such as an unknown host or bad JSON, falls
            // back to the unchanged config.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "AWG endpoint pre-resolve failed: ${e.message}")
            configJson
        }
    }

    /**
     * Pre-resolve the Hy2 server hostname to an IP before TUN is established.
     * Mirrors the AWG preResolveAwgEndpoint pattern.
     */
    private suspend fun preResolveHy2Host(configJson: String): String {
        return try {
            val obj  = JSONObject(configJson)
            val host = obj.optString("serverHost")
            if (host.isEmpty()) return configJson
            // Already an IP — nothing to do
            if (host.matches(Regex("^[0-9.]+$")) || host.contains(':')) return configJson
            val ip = withContext(Dispatchers.IO) {
                InetAddress.getByName(host).hostAddress
            }
            Log.d(TAG, "Pre-resolved Hy2 host: $host -> $ip")
            obj.put("serverHost", ip)
            // Ensure SNI is set — keeps the original hostname when connecting by IP
            if (obj.optString("sni").isEmpty()) obj.put("sni", host)
            obj.toString()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Hy2 host pre-resolve failed: ${e.message}")
            configJson
        }
    }

    /**
     * Pre-resolve the Xray server addresses (outbounds[].settings.vnext[].address)
     * to IPs before TUN is established, matching the pattern used by AWG/Hy2.
     */
    private suspend fun preResolveXrayServer(configJson: String): String {
        return try {
            val root = JSONObject(configJson)
            val outbounds = root.optJSONArray("outbounds") ?: return configJson
            // Entries without settings, vnext or address are skipped, and the JSON is
            // re-serialised only when at least one address changed; otherwise the original string
            // is returned untouched.
            var changed = false
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                val settings = ob.optJSONObject("settings") ?: continue
                val vnext = settings.optJSONArray("vnext") ?: continue
                for (j in 0 until vnext.length()) {
                    val s = vnext.optJSONObject(j) ?: continue
                    val addr = s.optString("address", "")
                    if (addr.isEmpty()) continue
                    // Already an IP — skip
                    if (addr.matches(Regex("^[0-9.]+$")) || addr.contains(':')) continue
                    val ip = withContext(Dispatchers.IO) {
                        InetAddress.getByName(addr).hostAddress
                    }
                    Log.d(TAG, "Pre-resolved Xray server: $addr -> $ip")
                    // Each resolution is also written to the crash log, as is a failure below.
                    MainActivity.writeCrashLog("preResolveXray: $addr -> $ip")
                    s.put("address", ip)
                    changed = true
                }
            }
            if (changed) root.toString() else configJson
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The whole walk sits in one try, so a failure on any address, such as an unknown host
            // in a later vnext entry, discards addresses already resolved and returns the original
            // config.
            Log.w(TAG, "Xray server pre-resolve failed: ${e.message}")
            MainActivity.writeCrashLog("preResolveXray FAILED: ${e.message}")
            configJson
        }
    }

    private suspend fun stopVpn() {
        Log.i(TAG, "Stopping VPN")
        // Stop metadata timer first
        timerJob?.cancel()
        timerJob = null
        // Stop the tunnel — errors here should not prevent cleanup
        try {
            activeTunnel?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping tunnel (ignored)", e)
            MainActivity.writeCrashLog("VPN stop error: ${e.stackTraceToString()}")
        }
        // activeTunnel is cleared even when stop() threw, so a later start does not stop that
        // tunnel again.
        activeTunnel = null
        // Brief pause before tearing down the TUN
        delay(200)
        closeTun()
        // currentState becomes "disconnected" here, and the notification is then removed along
        // with foreground status.
        broadcastState("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /** Closes [tun], by default the current TUN; the current one is forgotten only if it is [tun]. */
    private fun closeTun(tun: ParcelFileDescriptor? = tunInterface) {
        // Close errors are swallowed. The default argument is read at call time, so closeTun()
        // acts on whatever TUN is current then.
        try { tun?.close() } catch (_: Exception) {}
        // The identity check keeps a newer attempt's descriptor recorded when an older attempt
        // closes its own.
        if (tunInterface === tun) tunInterface = null
    }

    // ---------------------------------------------------------------------------
    // TUN interface
    // ---------------------------------------------------------------------------

    /**
     * Build a [VpnService.Builder] configured with the given server host, kill switch,
     * TUN address and split-tunnel settings.
     */
    private fun buildTunInterface(
        @Suppress("UNUSED_PARAMETER") serverHost: String,
        killSwitch: Boolean = false,
        splitPkgs: List<String> = emptyList(),
        tunAddress: String = "10.0.0.2/32",
    ): VpnService.Builder {
        activeKillSwitch = killSwitch
        val builder = Builder()

        // Parse Address and add it to the TUN interface. Handles all formats that
        // WireGuard Address fields accept:
        //   "10.0.0.2/24"              → addAddress("10.0.0.2", 24)
        //   "10.0.0.2"                 → addAddress("10.0.0.2", 32)  (bare IP, no prefix)
        //   "2001:db8::1/128"          → addAddress("2001:db8::1", 128)
        //   "10.0.0.2/32, fd00::1/128" → addAddress for each, comma-separated (dual-stack)
        for (entry in tunAddress.split(",")) {
            // Whitespace around commas is trimmed and empty entries are skipped, so both "a/32,
            // b/128" and a trailing comma parse.
            val e = entry.trim()
            if (e.isEmpty()) continue
            val parts  = e.split("/")
            val ip     = parts[0]
            val prefix = parts.getOrNull(1)?.toIntOrNull()
                ?: if (ip.contains(':')) 128 else 32
            // A rejected address is logged and skipped, and the interface is still built from the
            // remaining entries.
            try {
                builder.addAddress(ip, prefix)
                Log.d(TAG, "TUN addAddress($ip, $prefix)")
            } catch (ex: Exception) {
                Log.w(TAG, "addAddress failed for '$e': ${ex.message}")
            }
        }

        // Default routes for IPv4 and IPv6.
        builder.addRoute("0.0.0.0", 0)
        // Together with the IPv4 route above, this sends all IPv4 and IPv6 traffic of covered apps
        // into the TUN.
        builder.addRoute("::", 0)
        builder.addDnsServer("1.1.1.1")
        builder.addDnsServer("8.8.8.8")
        builder.setMtu(1420)
        // In blocking mode, reads and writes on the TUN descriptor wait instead of returning
        // immediately; this is the descriptor the tunnels receive.
        builder.setBlocking(true)
        builder.setSession("vpn eshkereee")

        // Exclude the VPN app's own traffic from the TUN.
        // Skip this in split-tunnel mode — split-tunnel and disallow are mutually exclusive.
        if (splitPkgs.isEmpty()) {
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                Log.w(TAG, "addDisallowedApplication self: ${e.message}")
            }
        }

        // Split tunneling — only route selected apps through the VPN.
        if (splitPkgs.isNotEmpty()) {
            for (pkg in splitPkgs) {
                try {
                    // A package that is not installed makes addAllowedApplication throw; it is
                    // logged, and the remaining packages are still added.
                    builder.addAllowedApplication(pkg)
                } catch (e: Exception) {
                    Log.w(TAG, "addAllowedApplication failed for $pkg: ${e.message}")
                }
            }
        }

        // Kill switch option (API 29+): only without it may apps bypass the VPN.
        if (!killSwitch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.allowBypass()
        }

        // This is the configure intent the system shows for the VPN; it opens MainActivity.
        val mainIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        builder.setConfigureIntent(mainIntent)
        return builder
    }

    // ---------------------------------------------------------------------------
    // Notification + metadata updater
    // ---------------------------------------------------------------------------

    private fun protoLabel(protocol: String): String = when (protocol) {
        "xray"       -> "Xray"
        "xray_xhttp" -> "XHTTP"
        "awg"        -> "AWG"
        "hy2"        -> "Hysteria2"
        "openvpn"    -> "OpenVPN"
        else         -> protocol.uppercase()
    }

    /**
     * Formats time since connectedSince as mm:ss, or as hh:mm:ss from one hour on. For example,
     * 3,725,000 ms gives h 1, m 2, s 5, so "01:02:05", while 125,000 ms gives "02:05".
     */
    private fun elapsedStr(): String {
        val ms = System.currentTimeMillis() - connectedSince
        val h  = ms / 3_600_000
        val m  = (ms % 3_600_000) / 60_000
        val s  = (ms % 60_000) / 1_000
        return if (h > 0) "%02d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /**
     * Uses binary units with one decimal up to MB and two for GB, so 900 bytes gives "900 B" and
     * 1,536 gives "1.5 KB". The decimal separator follows the default locale.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1_024L            -> "$bytes B"
        bytes < 1_048_576L        -> "%.1f KB".format(bytes / 1_024.0)
        bytes < 1_073_741_824L    -> "%.1f MB".format(bytes / 1_048_576.0)
        else                      -> "%.2f GB".format(bytes / 1_073_741_824.0)
    }

    /**
     * Cancelling any earlier loop leaves only one updater running. The loop ends when stopVpn
     * cancels timerJob or onDestroy cancels the scope.
     */
    private fun startTimerUpdates() {
        timerJob?.cancel()
        timerJob = serviceScope.launch {
            while (isActive) {
                val uid = android.os.Process.myUid()
                // Deltas are taken against the connect-time baselines and clamped at zero if a
                // counter reads below its baseline. A baseline of 10,000 and a current 11,536 show
                // "↓1.5 KB".
                val rx = (TrafficStats.getUidRxBytes(uid).coerceAtLeast(0) - rxBytesStart).coerceAtLeast(0)
                val tx = (TrafficStats.getUidTxBytes(uid).coerceAtLeast(0) - txBytesStart).coerceAtLeast(0)
                updateNotification("${protoLabel(connectedProtocol)} • $connectedHost • ${elapsedStr()} • ↓${formatBytes(rx)} ↑${formatBytes(tx)}")
                delay(1_000)
            }
        }
    }

    /** Builds the persistent foreground-service notification from the given status text. */
    private fun buildNotification(text: String): Notification {
        // Creating a channel whose ID already exists does not duplicate it, so calling this on
        // every rebuild still leaves a single channel.
        createNotificationChannel()
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // This notification action sends ACTION_STOP to this service, where onStartCommand handles
        // it.
        val stopIntent = PendingIntent.getService(
            this, 0,
            Intent(this, EvdefenVpnService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("vpn eshkereee")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_delete, "Отключить", stopIntent)
            .setOngoing(true)
            .build()
    }

    /** Re-posts the persistent notification with the latest metadata string. */
    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Using the same NOTIFICATION_ID as startForeground means each update replaces the
        // foreground notification instead of adding a new one.
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW posts without sound, so the one-second updates stay silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN статус",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Показывает состояние VPN-подключения"
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    // ---------------------------------------------------------------------------
    // Broadcast helper
    // ---------------------------------------------------------------------------

    private fun broadcastState(state: String, errorMsg: String? = null) {
        // currentState is updated before sending, so code that reads it after receiving the
        // broadcast sees the same value.
        currentState = state
        val intent = Intent(BROADCAST_STATE).apply {
            putExtra(EXTRA_STATE, state)
            if (errorMsg != null) putExtra(EXTRA_ERROR_MSG, errorMsg)
            // Restrict delivery to this package's own receivers.
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }
}
