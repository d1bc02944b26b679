/*
 * Stand-in for the native tunnel library vpnlibs (AmneziaWG, Xray, Hysteria2 and tun2socks), which
 * is not served here and would outgrow its callers. It reads the config it is handed and throws, as
 * the library does, on one it cannot use; it hands out a handle for each running tunnel and forgets
 * it on stop. No packets move. What runs is kept readable for the host (start example and tests).
 */
package vpnlibs

import org.json.JSONObject

object Vpnlibs {
    /** Running tunnels by handle, each with the config it was started from. */
    val tunnels = LinkedHashMap<Long, String>()
    /** The SOCKS address that tun2socks feeds, while it runs. */
    @Volatile var tun2socks: String? = null
        private set
    /** Kept as the library keeps it; no socket is opened here for it to protect. */
    @Volatile private var protector: Protector? = null
    private var nextHandle = 1L

    fun setProtector(protector: Protector) {
        this.protector = protector
    }

    /** Starts AmneziaWG from UAPI text on the TUN descriptor. */
    fun awgTurnOn(uapi: String, tunFd: Int): Long {
        require(tunFd >= 0) { "bad tun fd $tunFd" }
        val settings = uapi.lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        for (key in listOf("private_key", "public_key")) {
            require(settings[key].orEmpty().matches(Regex("[0-9a-f]{64}"))) { "UAPI: invalid $key" }
        }
        // host:port, with an IPv6 host in brackets
        val endpoint = settings["endpoint"].orEmpty()
        val endpointHost = endpoint.substringBeforeLast(':')
        require(endpoint.substringAfterLast(':', "").toIntOrNull() != null &&
            (':' !in endpointHost || endpointHost.startsWith("[") && endpointHost.endsWith("]"))) {
            "UAPI: invalid endpoint '$endpoint'"
        }
        return start(uapi)
    }

    fun awgTurnOff(handle: Long) = stop(handle)

    fun xrayStart(json: String): Long = start(JSONObject(json).toString())

    fun xrayStop(handle: Long) = stop(handle)

    fun hy2Start(json: String): Long = start(JSONObject(json).toString())

    fun hy2Stop(handle: Long) = stop(handle)

    fun tun2socksStart(fd: Long, socksAddr: String, mtu: Long) {
        require(fd >= 0) { "bad tun fd $fd" }
        require(mtu > 0) { "bad mtu $mtu" }
        require(socksAddr.substringAfterLast(':', "").toIntOrNull() != null) { "bad SOCKS address '$socksAddr'" }
        tun2socks = socksAddr
    }

    fun tun2socksStop() {
        tun2socks = null
    }

    @Synchronized private fun start(config: String): Long {
        val handle = nextHandle++
        tunnels[handle] = config
        return handle
    }

    @Synchronized private fun stop(handle: Long) {
        tunnels.remove(handle)
    }
}
