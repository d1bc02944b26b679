/*
 * Exercises the vpn method channel as the Dart side calls it, and EvdefenVpnService as the system
 * starts, revokes and stops it. Each call goes through AndroidSystem, which runs started services
 * and waits for their background work before returning. Results are read from the collected state
 * events, the tunnels and tun2socks address that Vpnlibs records, and the last TUN from
 * ShadowVpnServiceBuilder. Extra pairs passed to connectArgs override its defaults because later
 * map entries win. Tests that pass settle = false start services by hand to interleave two
 * requests.
 */
package online.evdefen.vpn.vpn

import android.content.Context
import host.AndroidSystem
import host.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import vpnlibs.Vpnlibs

/** Jobs 1-6: the vpn channel, as the Dart side calls it, and EvdefenVpnService as the system runs it. */
@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private val system = AndroidSystem()

    /**
     * AllowedIPs holds a blank entry between its two ranges, and the UAPI assertion below shows it
     * dropped.
     */
    private val awgConfig = """{"Address":"10.8.0.2/32","PrivKey":"AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=",
        |"PubKey":"//////////////////////////////////////////8=","PresharedKey":"AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=",
        |"Endpoint":"localhost:51820","AllowedIPs":"10.8.0.0/24, ,::/0","Jc":4,"Jmin":40,"Jmax":70,"S1":0,"S2":0,
        |"H1":1,"H2":2,"H3":3,"H4":4}""".trimMargin()
    private val xrayConfig = """{"inbounds":[{"port":10808,"protocol":"socks"}],
        |"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"localhost","port":443,
        |"users":[{"id":"5f1c2a4e-0000-4000-8000-123456789abc"}]}]}}]}""".trimMargin()

    private fun connectArgs(protocol: String, config: String, vararg extra: Pair<String, Any>) = mapOf(
        "protocol" to protocol, "config_json" to config, "server_host" to "localhost",
        "server_port" to 443, "kill_switch" to false, *extra)

    private fun lastEvent() = system.events.last()

    /**
     * The fully torn-down state: a disconnected event, no tunnel handle, tun2socks stopped, the
     * last TUN closed and no notification.
     */
    private fun assertStopped() {
        assertEquals(mapOf("state" to "disconnected"), lastEvent())
        assertTrue(Vpnlibs.tunnels.isEmpty())
        assertEquals(null, Vpnlibs.tun2socks)
        assertFalse(ShadowVpnServiceBuilder.lastTun!!.isOpen)
        assertTrue(system.notifications().isEmpty())
    }

    @After
    fun stop() = system.destroy()

    @Test
    fun `prepare asks for consent and a connect waits for it`() {
        // AndroidSystem clears the prepare result at start, so consent counts as given and prepare
        // reports true at once.
        assertEquals(true, system.call("vpn", "prepare")!!.value)

        system.consentNeeded()
        assertEquals(false, system.call("vpn", "prepare")!!.value)
        assertTrue(system.consent(false))
        assertEquals(mapOf("state" to "error", "error_msg" to "VPN permission denied"), lastEvent())

        // With consent still needed the connect is held: status stays disconnected, and granting
        // consent completes it without another call.
        system.call("vpn", "connect", connectArgs("awg", awgConfig))
        assertEquals("disconnected", system.call("vpn", "getStatus")!!.value)
        assertTrue(system.consent(true))
        assertEquals(mapOf("state" to "connected"), lastEvent())
    }

    @Test
    fun `connect awg saves the config, sets up the TUN and hands UAPI to the library`() {
        system.install("com.example.browser", "Browser", system = false)
        val args = connectArgs("awg", awgConfig, "server_port" to 51820,
            "split_tunnel_packages" to listOf("com.example.browser"))
        assertEquals(null, system.call("vpn", "connect", args)!!.value)
        assertEquals(mapOf("state" to "connected"), lastEvent())

        // The values are saved with the overridden server_port, the same config a tile tap later
        // reconnects from.
        val prefs = system.app.getSharedPreferences("vpn_last_config", Context.MODE_PRIVATE)
        assertEquals(mapOf("protocol" to "awg", "config_json" to awgConfig, "server_host" to "localhost",
            "server_port" to 51820, "kill_switch" to false), prefs.all)
        val tun = ShadowVpnServiceBuilder.lastTun!!
        assertEquals(listOf("10.8.0.2/32"), tun.addresses)
        assertEquals(listOf("com.example.browser"), tun.allowedApps)
        assertEquals(listOf(
            "private_key=000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0",
            "jc=4", "jmin=40", "jmax=70", "s1=0", "s2=0", "h1=1", "h2=2", "h3=3", "h4=4",
            "replace_peers=true",
            "public_key=" + "ff".repeat(32),
            "preshared_key=" + "01".repeat(32),
            "endpoint=127.0.0.1:51820",
            "allowed_ip=10.8.0.0/24", "allowed_ip=::/0",
            "persistent_keepalive_interval=25", ""), Vpnlibs.tunnels.values.single().split("\n"))
        assertTrue(tun.bypassable)

        // A switch to another server, with the kill switch, whose name has an IPv6 address alone
        val ipv6 = awgConfig.replace("localhost:51820", "ip6-localhost:51820")
        // This connect replaces the running one without a disconnect: one tunnel is left, its
        // endpoint is in bracketed IPv6 form, the new TUN is not bypassable, and the old TUN is
        // closed.
        system.call("vpn", "connect", connectArgs("awg", ipv6, "kill_switch" to true))
        assertEquals(mapOf("state" to "connected"), lastEvent())
        assertTrue(Vpnlibs.tunnels.values.single().contains("endpoint=[0:0:0:0:0:0:0:1]:51820\n"))
        assertFalse(ShadowVpnServiceBuilder.lastTun!!.bypassable)
        assertFalse(tun.isOpen)
    }

    @Test
    fun `xray, xray_xhttp and hy2 start their core, then tun2socks on the TUN`() {
        val hy2Config = """{"serverHost":"localhost","serverPort":443,"auth":"secret"}"""
        for ((protocol, config, socks) in listOf(Triple("xray", xrayConfig, "127.0.0.1:10808"),
                Triple("xray_xhttp", xrayConfig, "127.0.0.1:10808"), Triple("hy2", hy2Config, "127.0.0.1:10809"))) {
            system.call("vpn", "connect", connectArgs(protocol, config))
            assertEquals(protocol, mapOf("state" to "connected"), lastEvent())
            val started = Vpnlibs.tunnels.values.single()
            assertTrue(started, started.contains("\"127.0.0.1\""))
            assertEquals(socks, Vpnlibs.tun2socks)
            assertEquals(listOf("online.evdefen.vpn"), ShadowVpnServiceBuilder.lastTun!!.disallowedApps)
            system.call("vpn", "disconnect")
            assertStopped()
        }
        system.call("vpn", "connect", connectArgs("hy2", hy2Config))
        // hy2 keeps the host name as its sni although the address it dials is resolved.
        assertTrue(Vpnlibs.tunnels.values.single().contains("\"sni\":\"localhost\""))
        val log = system.call("crash_log", "getLogs")!!.value as String
        // The log holds the Xray output line but never the user id from the config.
        assertTrue(log, log.contains("XrayTunnel.out1=") && !log.contains("5f1c2a4e"))
    }

    @Test
    fun `a failed connect reports an error event and writes the crash log`() {
        assertEquals("INVALID_ARGS", system.call("vpn", "connect")!!.errorCode)

        val refusedKey = awgConfig.replace("\"PrivKey\":\"AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=\",", "")
        val unresolvable = awgConfig.replace("localhost:51820", "nowhere.invalid:51820")
        // Each bad start must end in an error event whose message starts with the expected text,
        // with status error and no notification; the .invalid name is reserved, so it never
        // resolves.
        for ((args, message) in listOf(
            mapOf("protocol" to "awg") to "Missing VPN config or protocol",
            connectArgs("openvpn", "client\nremote localhost 1194") to "OpenVPN not yet supported — use AWG or Xray",
            connectArgs("wireguard", awgConfig) to "Unknown protocol: wireguard",
            connectArgs("awg", unresolvable) to "Cannot resolve AWG endpoint nowhere.invalid",
            connectArgs("awg", refusedKey) to "AWG failed to start: UAPI: invalid private_key",
            connectArgs("xray", "{not json") to "Xray failed to start",
        )) {
            system.call("crash_log", "clearLogs")
            system.call("vpn", "connect", args)
            val event = lastEvent() as Map<*, *>
            assertEquals(message, "error", event["state"])
            assertTrue("$event", (event["error_msg"] as String).startsWith(message))
            assertEquals("error", system.call("vpn", "getStatus")!!.value)
            val log = system.call("crash_log", "getLogs")!!.value as String
            val logged = "config_json" in args // a start without config is refused before it begins
            assertEquals(message, logged, log.contains("VPN start failed [${args["protocol"]}]: "))
            assertTrue(message, system.notifications().isEmpty())
        }
        // None of the failed starts leaves a tunnel running.
        assertTrue(Vpnlibs.tunnels.isEmpty())
    }

    @Test
    fun `a newer connect supersedes one still starting`() {
        system.call("vpn", "connect", connectArgs("xray", xrayConfig), settle = false)
        system.startServices()
        // Polls under Vpnlibs' own monitor, the one its start and stop synchronize on.
        while (synchronized(Vpnlibs) { Vpnlibs.tunnels.isEmpty() }) Thread.sleep(10) // Xray is up, tun2socks not yet
        system.call("vpn", "connect", connectArgs("awg", awgConfig))
        // The superseded Xray start reports neither connected nor an error, and the one surviving
        // tunnel is AWG's.
        assertEquals(listOf(mapOf("state" to "connected")), system.events)
        assertTrue(Vpnlibs.tunnels.values.single().startsWith("private_key="))
    }

    @Test
    fun `a newer connect cancels one still resolving its server`() {
        val reached = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // The first log line mentioning a TUN address opens reached and then blocks the service's
        // thread on gate, freezing the Xray start there.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(x: String?) {
                if (x!!.contains("TUN address") && reached.count > 0) { reached.countDown(); gate.await() }
            }
        }
        try {
            system.call("vpn", "connect", connectArgs("xray", xrayConfig), settle = false)
            system.startServices()
            reached.await() // the Xray start is about to resolve its server
            system.call("vpn", "connect", connectArgs("awg", awgConfig), settle = false)
            system.startServices()
            gate.countDown()
            system.settle()
        } finally {
            // Resetting the stream keeps the blocking hook out of later tests.
            ShadowLog.stream = null
        }
        assertEquals(listOf(mapOf("state" to "connected")), system.events)
        val log = system.call("crash_log", "getLogs")!!.value as String
        // A cancelled start must not be logged as a failure.
        assertFalse(log, log.contains("FAILED"))
    }

    @Test
    fun `a disconnect wins over a start that can no longer be cancelled`() {
        // Holding this monitor blocks awgTurnOn inside Vpnlibs' synchronized start, so the
        // disconnect arrives while the connect is past its last cancellation point.
        synchronized(Vpnlibs) { // awgTurnOn waits for this lock
            system.call("vpn", "connect", connectArgs("awg", awgConfig), settle = false)
            system.startServices()
            while (ShadowVpnServiceBuilder.lastTun == null) Thread.sleep(10) // no suspension point is left
            system.call("vpn", "disconnect", settle = false)
            system.startServices()
            while (system.notifications().isNotEmpty()) Thread.sleep(10) // the stop has finished
        }
        system.settle()
        // Once the blocked start finishes, the service must still end torn down and report
        // disconnected.
        assertStopped()
        assertEquals("disconnected", system.call("vpn", "getStatus")!!.value)
    }

    @Test
    fun `status, connected info and a new listener follow the state`() {
        assertEquals("disconnected", system.call("vpn", "getStatus")!!.value)
        val empty = mapOf("protocol" to "", "server_host" to "")
        // Before any connect, info holds two empty strings.
        assertEquals(empty, system.call("vpn", "getConnectedInfo")!!.value)

        system.call("vpn", "connect", connectArgs("awg", awgConfig))
        assertEquals("connected", system.call("vpn", "getStatus")!!.value)
        val info = mapOf("protocol" to "awg", "server_host" to "localhost")
        assertEquals(info, system.call("vpn", "getConnectedInfo")!!.value)
        system.events.clear()
        system.listen()
        // A listener that subscribes late gets the current state at once.
        assertEquals(listOf(mapOf("state" to "connected")), system.events)
    }

    @Test
    fun `the notification shows protocol, host, time and traffic each second`() {
        system.call("vpn", "connect", connectArgs("awg", awgConfig))
        Thread.sleep(1_500) // the timer updates at once, then each second
        val notification = system.notifications().single()
        // At 1.5 s the timer has run at 0 s and 1 s, so the elapsed time reads 00:01; no traffic
        // moved, so both counters read 0 B.
        assertEquals("AWG • localhost • 00:01 • ↓0 B ↑0 B", notification.extras.getCharSequence("android.text"))
        assertEquals("Отключить", notification.actions.single().title)
    }

    @Test
    fun `disconnect, the notification's stop action and a revoke each stop the VPN`() {
        // Each round reconnects first, so a stop that left anything behind fails the next round.
        val stops = listOf<() -> Unit>(
            { system.call("vpn", "disconnect") },
            { assertTrue(system.tapNotificationAction("Отключить")) },
            { assertTrue(system.revoke()) },
        )
        for (stop in stops) {
            system.call("vpn", "connect", connectArgs("awg", awgConfig))
            assertTrue(ShadowVpnServiceBuilder.lastTun!!.isOpen)
            stop()
            assertStopped()
        }
    }
}
