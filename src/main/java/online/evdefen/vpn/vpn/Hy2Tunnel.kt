/*
 * Runs a Hysteria2 tunnel through the Vpnlibs native library. On start, it installs a socket
 * protector when the context is a VpnService, launches Hysteria2 with the JSON config, waits two
 * seconds, and then bridges the TUN file descriptor to a local SOCKS5 address with tun2socks. The
 * handle from hy2Start lives in hy2Handle, where -1 means nothing is running. stop tears down
 * tun2socks first and then Hysteria2. Each step is logged to logcat and to the MainActivity crash
 * log.
 */
package online.evdefen.vpn.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log
import kotlinx.coroutines.delay
import online.evdefen.vpn.MainActivity
import vpnlibs.Protector
import vpnlibs.Vpnlibs

class Hy2Tunnel(
    private val context: Context,
    private val configJson: String,
    private val tunFd: Int,
) : VpnTunnel {

    companion object {
        private const val TAG = "Hy2Tunnel"
        /**
         * tun2socks sends TUN traffic to this loopback SOCKS5 endpoint. start never reads the port
         * from configJson, so the Hysteria2 config must listen on this same port.
         */
        private const val SOCKS5_ADDR = "127.0.0.1:10809"
        private const val MTU = 1420L
    }

    /**
     * -1 is the "not running" sentinel. stop calls hy2Stop only when the handle is zero or above,
     * so resetting it here keeps Hysteria2 from being stopped twice.
     */
    private var hy2Handle: Long = -1L

    override suspend fun start() {
        Log.i(TAG, "Starting Hysteria2 tunnel (fd=$tunFd)")
        writeCrash("Hy2Tunnel.start: fd=$tunFd config_len=${configJson.length}")

        // Install socket protector so Hysteria2 sockets bypass TUN
        val vpnService = context as? VpnService
        if (vpnService != null) {
            // The library passes descriptors as Long, and they are narrowed to Int for
            // VpnService.protect. Without this, sockets opened by Hysteria2 would be routed back
            // into the TUN interface they serve.
            Vpnlibs.setProtector(object : Protector {
                override fun protect(fd: Long): Boolean = vpnService.protect(fd.toInt())
            })
            Log.d(TAG, "Socket protector installed")
        } else {
            Log.w(TAG, "Context is not VpnService — socket protection unavailable")
            writeCrash("Hy2Tunnel: WARNING - no VpnService for socket protection!")
        }

        // Start Hysteria2
        val handleResult = runCatching { Vpnlibs.hy2Start(configJson) }
        if (handleResult.isFailure) {
            val e = handleResult.exceptionOrNull()!!
            writeCrash("Hy2Tunnel: hy2Start FAILED: ${e.message}")
            throw IllegalStateException("Hysteria2 failed to start: ${e.message}", e)
        }
        hy2Handle = handleResult.getOrThrow()
        Log.i(TAG, "Hysteria2 started (handle=$hy2Handle)")
        writeCrash("Hy2Tunnel: Hy2 started handle=$hy2Handle")

        // A fixed, cancellable wait gives Hysteria2 time to open its SOCKS5 listener before
        // tun2socks connects. Nothing checks that it is actually ready.
        delay(2000)

        // Connect TUN → Hysteria2 SOCKS5
        val tunResult = runCatching { Vpnlibs.tun2socksStart(tunFd.toLong(), SOCKS5_ADDR, MTU) }
        if (tunResult.isFailure) {
            val e = tunResult.exceptionOrNull()!!
            writeCrash("Hy2Tunnel: tun2socks FAILED: ${e.message}")
            // If tun2socks fails, the already running Hysteria2 instance is stopped and the handle
            // cleared, so the object is left idle and a later stop skips hy2Stop.
            runCatching { Vpnlibs.hy2Stop(hy2Handle) }
            hy2Handle = -1L
            throw IllegalStateException("tun2socks failed: ${e.message}", e)
        }

        writeCrash("Hy2Tunnel: ALL STARTED OK (hy2=$hy2Handle, tun2socks=running)")
        Log.i(TAG, "Hysteria2 tunnel running")
    }

    override suspend fun stop() {
        Log.i(TAG, "Stopping Hysteria2 tunnel")

        writeCrash("Hy2Tunnel.stop: stopping tun2socks...")
        // tun2socks is stopped before Hysteria2 so the bridge stops using the SOCKS5 endpoint
        // first. Its failure is only logged, so the Hysteria2 shutdown below still runs.
        runCatching { Vpnlibs.tun2socksStop() }.onFailure {
            writeCrash("Hy2Tunnel.stop: tun2socks error: ${it.message}")
        }

        writeCrash("Hy2Tunnel.stop: stopping hy2 handle=$hy2Handle...")
        if (hy2Handle >= 0) {
            runCatching { Vpnlibs.hy2Stop(hy2Handle) }.onFailure {
                Log.w(TAG, "Hy2 stop error: ${it.message}")
                writeCrash("Hy2Tunnel.stop: hy2 error: ${it.message}")
            }
            hy2Handle = -1L
        }

        writeCrash("Hy2Tunnel.stop: done")
    }

    /**
     * Failures writing the crash log are swallowed so that logging can never break start or stop.
     */
    private fun writeCrash(msg: String) {
        Log.d(TAG, msg)
        try {
            MainActivity.writeCrashLog(msg)
        } catch (_: Exception) {}
    }
}
