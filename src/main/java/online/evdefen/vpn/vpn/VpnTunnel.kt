package online.evdefen.vpn.vpn

import java.io.IOException

import org.json.JSONException

/**
 * Common interface of the VPN tunnel implementations.
 * An implementation starts its backend and returns when the tunnel is up.
 */
interface VpnTunnel {
    /**
     * Start the tunnel.
     * Returns once the tunnel is configured and running.
     * @throws IOException if starting the tunnel fails
     * @throws JSONException if the config is malformed
     */
    @Throws(IOException::class, JSONException::class)
    suspend fun start()

    /**
     * Stop the tunnel and release its resources.
     */
    suspend fun stop()
}
