/*
 * Runs a tunnel by starting Xray from a JSON config and then tun2socks on the given tunnel
 * descriptor, with tun2socks feeding a local SOCKS5 port. start() must finish before stop() has a
 * handle to release. A failed start undoes whatever it already started and throws
 * IllegalStateException. Every step is also appended to the crash log.
 */
package online.evdefen.vpn.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log

import kotlinx.coroutines.delay

import online.evdefen.vpn.MainActivity

import vpnlibs.Vpnlibs

/**
 * Xray/VLESS tunnel — uses the vpnlibs native library for Xray + tun2socks.
 */
class XrayTunnel(
    private val context: Context,
    private val configJson: String,
    private val tunFd: Int
) : VpnTunnel {

    companion object {
        private const val TAG = "XrayTunnel"
        /**
         * tun2socks forwards tunnel traffic to this SOCKS5 address, so Xray's config must listen
         * on it.
         */
        private const val SOCKS5_ADDR = "127.0.0.1:10808"
        private const val MTU = 1420L
    }

    /**
     * A value of -1 means no running Xray instance, and stop() only calls xrayStop for a
     * non-negative handle.
     */
    private var xrayHandle: Long = -1

    override suspend fun start() {
        Log.i(TAG, "Starting Xray tunnel (fd=$tunFd)")
        writeCrash("XrayTunnel.start: fd=$tunFd config_len=${configJson.length}")

        // Diagnostic: log the outbounds section of config, with each string value (addresses, ids,
        // keys) masked so that no secret reaches the logs
        val shown = configJson.replace(Regex(":\\s*\"(?:[^\"\\\\]|\\\\.)*\""), ":\"***\"")
        val outIdx = shown.indexOf("\"outbounds\"")
        if (outIdx >= 0) {
            // Logs at most two 400-character slices starting at the outbounds key. For example,
            // with the key at 100 in a 600-character config, out1 covers 100 to 500 and out2
            // covers 500 to 600.
            val snippet = shown.substring(outIdx, minOf(outIdx + 400, shown.length))
            writeCrash("XrayTunnel.out1=$snippet")
            if (outIdx + 400 < shown.length) {
                val snippet2 = shown.substring(outIdx + 400, minOf(outIdx + 800, shown.length))
                writeCrash("XrayTunnel.out2=$snippet2")
            }
        }

        // Install socket protector
        val svc = context as? VpnService
        // The protector is handed over before Xray starts so it is in place for Xray's
        // connections. Without a VpnService context, Xray still starts but without a protector.
        if (svc != null) {
            val protector = VpnSocketProtector(svc)
            Vpnlibs.setProtector(protector)
            Log.d(TAG, "Socket protector installed")
        } else {
            Log.w(TAG, "Context is not VpnService — socket protection unavailable")
            writeCrash("XrayTunnel: WARNING - no VpnService for socket protection!")
        }

        // Start Xray
        val xrayResult = runCatching {
            Vpnlibs.xrayStart(configJson)
        }
        if (xrayResult.isFailure) {
            val err = xrayResult.exceptionOrNull()!!
            writeCrash("XrayTunnel: xrayStart FAILED: ${err.message}")
            // The native error is kept as the cause, and there is nothing to undo because no
            // handle was stored.
            throw IllegalStateException("Xray failed to start: ${err.message}", err)
        }
        xrayHandle = xrayResult.getOrThrow()
        Log.i(TAG, "Xray started (handle=$xrayHandle)")
        writeCrash("XrayTunnel: Xray started handle=$xrayHandle")

        // Wait for Xray's SOCKS5 listener before starting tun2socks
        delay(1500)

        // Start tun2socks
        val tun2socksResult = runCatching {
            Vpnlibs.tun2socksStart(tunFd.toLong(), SOCKS5_ADDR, MTU)
        }
        if (tun2socksResult.isFailure) {
            val err = tun2socksResult.exceptionOrNull()!!
            writeCrash("XrayTunnel: tun2socks FAILED: ${err.message}")
            // Try to stop xray if tun2socks failed
            runCatching { Vpnlibs.xrayStop(xrayHandle) }
            xrayHandle = -1
            throw IllegalStateException("tun2socks failed: ${err.message}", err)
        }
        writeCrash("XrayTunnel: ALL STARTED OK (xray=$xrayHandle, tun2socks=running)")
        Log.i(TAG, "Xray tunnel running")
    }

    override suspend fun stop() {
        Log.i(TAG, "Stopping Xray tunnel")
        writeCrash("XrayTunnel.stop: stopping tun2socks...")
        // Stops in the reverse order of start. Errors are only logged, so stop() always reaches
        // the handle reset.
        runCatching { Vpnlibs.tun2socksStop() }.onFailure {
            writeCrash("XrayTunnel.stop: tun2socks error: ${it.message}")
        }

        writeCrash("XrayTunnel.stop: stopping xray handle=$xrayHandle...")
        if (xrayHandle >= 0) {
            runCatching { Vpnlibs.xrayStop(xrayHandle) }.onFailure {
                Log.w(TAG, "Xray stop error: ${it.message}")
                writeCrash("XrayTunnel.stop: xray error: ${it.message}")
            }
            xrayHandle = -1
        }
        writeCrash("XrayTunnel.stop: done")
    }

    /**
     * Log a message and append it to the crash log, ignoring crash-log failures.
     */
    private fun writeCrash(msg: String) {
        Log.d(TAG, msg)
        try {
            // Crash-log failures are ignored so logging cannot break start or stop.
            MainActivity.writeCrashLog(msg)
        } catch (_: Exception) {}
    }
}
