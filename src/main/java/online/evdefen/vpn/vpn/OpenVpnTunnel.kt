/*
 * Implements VpnTunnel for OpenVPN configs. start only logs and then always throws
 * IllegalStateException, so this protocol always fails to connect, and stop only logs.
 */
package online.evdefen.vpn.vpn

import android.content.Context
import android.util.Log

class OpenVpnTunnel(
    private val context: Context,
    private val ovpnConfig: String,
    private val tunFd: Int,
) : VpnTunnel {

    companion object {
        private const val TAG = "OpenVpnTunnel"
    }

    override suspend fun start() {
        Log.i(TAG, "Starting OpenVPN tunnel (fd=$tunFd)")
        throw IllegalStateException(
            "OpenVPN not yet supported — use AWG or Xray"
        )
    }

    override suspend fun stop() {
        Log.i(TAG, "Stopping OpenVPN tunnel")
    }
}
