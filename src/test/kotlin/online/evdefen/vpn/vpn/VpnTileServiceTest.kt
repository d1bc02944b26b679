/*
 * Checks the quick settings tile through AndroidSystem, which binds VpnTileService lazily and
 * settles after each listen and click. The tile's state follows the VPN's. A tap disconnects a
 * running VPN or reconnects from the config saved by the last connect. With no saved config, or
 * with consent needed, a tap opens MainActivity instead.
 */
package online.evdefen.vpn.vpn

import android.service.quicksettings.Tile
import host.AndroidSystem
import online.evdefen.vpn.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vpnlibs.Vpnlibs

/** Job 10: the quick settings tile, as the system binds and taps it. */
@RunWith(RobolectricTestRunner::class)
class VpnTileServiceTest {
    private val system = AndroidSystem()
    private val awgConfig = """{"Address":"10.8.0.2/32","PrivKey":"AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=",
        |"PubKey":"//////////////////////////////////////////8=","Endpoint":"localhost:51820"}""".trimMargin()

    private fun tileState() = system.tile.qsTile.state

    private fun assertOpensApp() {
        // Clearing first lets single() prove that this tap alone started exactly one activity.
        system.startedActivities.clear()
        system.tileClick()
        assertEquals(MainActivity::class.java.name, system.startedActivities.single().component!!.className)
        assertEquals(Tile.STATE_INACTIVE, tileState())
    }

    @After
    fun stop() = system.destroy()

    @Test
    fun `the tile follows the VPN and a tap disconnects or reconnects from the saved config`() {
        system.tileListen()
        assertEquals(Tile.STATE_INACTIVE, tileState())
        system.call("vpn", "connect", mapOf("protocol" to "awg", "config_json" to awgConfig,
            "server_host" to "localhost", "server_port" to 51820))
        assertEquals(Tile.STATE_ACTIVE, tileState())

        system.tileClick()
        assertEquals(mapOf("state" to "disconnected"), system.events.last())
        assertEquals(Tile.STATE_INACTIVE, tileState())
        assertTrue(Vpnlibs.tunnels.isEmpty())

        system.tileClick()
        assertEquals(mapOf("state" to "connected"), system.events.last())
        assertEquals(Tile.STATE_ACTIVE, tileState())
        // The reconnect resolves localhost from the saved config, as a direct connect does.
        assertTrue(Vpnlibs.tunnels.values.single().contains("endpoint=127.0.0.1:51820"))
    }

    @Test
    fun `a tap opens the app without a saved config or without VPN consent`() {
        system.tileListen()
        assertOpensApp()

        // A saved config is not enough on its own: with consent needed, the tap must still open
        // the app and start no tunnel.
        system.call("vpn", "connect", mapOf("protocol" to "awg", "config_json" to awgConfig))
        system.call("vpn", "disconnect")
        system.consentNeeded()
        assertOpensApp()
        assertTrue(Vpnlibs.tunnels.isEmpty())
    }
}
