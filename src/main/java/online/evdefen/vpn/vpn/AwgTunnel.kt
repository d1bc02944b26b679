package online.evdefen.vpn.vpn

import android.content.Context
import android.net.VpnService
import android.util.Base64
import android.util.Log
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import vpnlibs.Vpnlibs

/**
 * AmneziaWG tunnel backed by the Vpnlibs library.
 *
 * Translates AWG JSON configs into UAPI format, then hands
 * them to Vpnlibs together with the TUN file descriptor.
 */
class AwgTunnel(
    private val context: Context,
    private val configJson: String,
    private val tunFd: Int,
) : VpnTunnel {

    private var tunnelHandle: Long = -1L

    override suspend fun start() {
        Log.i(TAG, "Starting AWG tunnel (fd=$tunFd)")

        // Install socket protector when running inside a VpnService
        (context as? VpnService)?.let { service ->
            Vpnlibs.setProtector(AwgSocketProtector(service))
            Log.d(TAG, "Socket protector installed for AWG")
        }

        val wgConfig = buildWgConfig()

        // The handle is assigned only on success, so a failed start leaves -1 and stop() skips
        // awgTurnOff.
        tunnelHandle = try {
            Vpnlibs.awgTurnOn(wgConfig, tunFd)
        } catch (e: Throwable) {
            Log.e(TAG, "awgTurnOn failed: ${e.message}")
            throw IllegalStateException("AWG failed to start: ${e.message}", e)
        }

        Log.i(TAG, "AWG tunnel started (handle=$tunnelHandle)")
    }

    override suspend fun stop() {
        Log.i(TAG, "Stopping AWG tunnel (handle=$tunnelHandle)")
        // A negative handle means never started or already stopped, so repeated stop() calls are
        // no-ops.
        if (tunnelHandle >= 0) {
            try { Vpnlibs.awgTurnOff(tunnelHandle) } catch (e: Throwable) {
                Log.w(TAG, "awgTurnOff error: ${e.message}")
            }
            tunnelHandle = -1
        }
    }

    /**
     * Build UAPI config from AWG JSON.
     */
    private suspend fun buildWgConfig(): String {
        val j = JSONObject(configJson)
        val sb = StringBuilder()

        // Interface section
        sb.appendLine("private_key=${base64ToHex(j.optString("PrivKey"))}")
        // Copy the AWG obfuscation parameters present in the config
        val awgParams = listOf("Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4")
        for (param in awgParams) {
            val value = j.opt(param)
            if (value != null) {
                sb.appendLine("${param.lowercase(Locale.ROOT)}=$value")
            }
        }

        // Peer section — replace_peers=true clears any existing peers.
        sb.appendLine("replace_peers=true")
        sb.appendLine("public_key=${base64ToHex(j.optString("PubKey"))}")
        val psk = j.optString("PresharedKey")
        if (psk.isNotEmpty()) sb.appendLine("preshared_key=${base64ToHex(psk)}")

        // Resolve hostname in endpoint before passing it on
        val rawEndpoint = j.optString("Endpoint")
        val resolvedEndpoint = resolveEndpoint(rawEndpoint)
        sb.appendLine("endpoint=$resolvedEndpoint")
        // With no AllowedIPs given, all IPv4 and IPv6 traffic is routed through the tunnel.
        val allowedIps = j.optString("AllowedIPs").ifEmpty { "0.0.0.0/0, ::/0" }
        // "a, ,b" yields two allowed_ip lines, because blank entries are dropped.
        allowedIps.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            sb.appendLine("allowed_ip=$it")
        }
        sb.appendLine("persistent_keepalive_interval=25")

        Log.d(TAG, "UAPI config built (${sb.length} chars)")
        return sb.toString()
    }

    /**
     * AWG configs encode keys as base64.
     * UAPI expects hex-encoded values.
     */
    private fun base64ToHex(b64: String): String {
        if (b64.isEmpty()) return ""
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // A 32-byte key becomes 64 hex chars, and byte -1 formats as "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Resolve hostname:port to IP:port before passing it to UAPI.
     * If there is no port, or the host is already an IPv4 address
     * or contains a colon, return as-is.
     */
    private suspend fun resolveEndpoint(endpoint: String): String {
        val lastColon = endpoint.lastIndexOf(':')
        // No colon, or one only at index 0, means no usable host:port split, so the endpoint is
        // kept verbatim.
        if (lastColon <= 0) return endpoint
        val host = endpoint.substring(0, lastColon)
        val port = endpoint.substring(lastColon + 1)
        // A bracketed IPv6 literal such as "[::1]:51820" has a host containing ':', so it passes
        // through unchanged, as do dotted IPv4 hosts.
        if (host.matches(Regex("^[0-9.]+$")) || host.contains(':')) return endpoint
        return try {
            // The lookup runs outside this coroutine, so the timeout need not wait for it to end.
            val resolved = withTimeout(3_000) {
                CoroutineScope(Dispatchers.IO).async {
                    InetAddress.getByName(host)
                }.await()
            }
            Log.d(TAG, "Resolved $host -> ${resolved.hostAddress}")
            if (resolved is Inet6Address) "[${resolved.hostAddress}]:$port" else "${resolved.hostAddress}:$port"
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "DNS timeout for $host after 3s")
            throw IllegalStateException("DNS timeout resolving AWG endpoint $host", e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "DNS resolve failed for $host: ${e.message}")
            throw IllegalStateException("Cannot resolve AWG endpoint $host: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "AwgTunnel"
    }
}
