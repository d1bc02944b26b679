/*
 * Keeps a quick settings tile in step with the VPN service and turns a tap into a stop or start
 * request. While the tile is visible, it reads the service's current state once and then listens
 * for the app's state broadcasts. Both of these paths set isConnected and redraw the tile. A tap
 * acts only on that cached flag. If connected, it sends a stop action. Otherwise it builds a start
 * request from the saved preferences, or opens the app when there is no saved config or VPN
 * consent is still needed.
 */
package online.evdefen.vpn.vpn

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

/**
 * QuickSettings tile for toggling VPN.
 *
 * Appears in the notification shade's quick settings panel.
 * Tap to connect with the last saved config, or to disconnect.
 *
 * If VPN permission has not been granted yet, opens the main app instead.
 */
class VpnTileService : TileService() {

    companion object {
        private const val TAG = "VpnTileService"
    }

    /**
     * Cached flag that decides what a tap does, so it must match the service or a tap sends the
     * opposite request.
     */
    private var isConnected = false

    override fun onStartListening() {
        super.onStartListening()
        // Seeded from the service's shared state because broadcasts sent while the tile was hidden
        // were not received.
        isConnected = EvdefenVpnService.currentState == "connected"
        val filter = IntentFilter(EvdefenVpnService.BROADCAST_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, dynamic receivers need an export flag, and this one limits delivery to
            // broadcasts from this app.
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(stateReceiver, filter)
        }
        updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // swallowed to keep an unmatched stop from crashing.
            unregisterReceiver(stateReceiver)
        } catch (_: Exception) {}
    }

    override fun onClick() {
        super.onClick()
        if (isConnected) {
            disconnectVpn()
        } else {
            connectVpnFromSaved()
        }
    }

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Broadcasts without a state extra are ignored, and any state other than connected
            // shows the tile as inactive.
            val state = intent.getStringExtra(EvdefenVpnService.EXTRA_STATE) ?: return
            isConnected = state == "connected"
            updateTile()
        }
    }

    /**
     * Update the tile visual state to reflect current VPN status.
     */
    private fun updateTile() {
        // qsTile is null when the tile is not bound, and then nothing is drawn.
        val tile = qsTile ?: return
        if (isConnected) {
            tile.state = Tile.STATE_ACTIVE
            tile.label = "vpn eshkereee"
            tile.contentDescription = "VPN подключён. Нажмите для отключения."
        } else {
            tile.state = Tile.STATE_INACTIVE
            tile.label = "vpn eshkereee"
            tile.contentDescription = "VPN отключён. Нажмите для подключения."
        }
        tile.updateTile()
    }

    /**
     * Disconnect VPN from the tile -- sends STOP to the VPN service.
     */
    private fun disconnectVpn() {
        Log.i(TAG, "Tile: disconnect VPN")
        val intent = Intent(this, EvdefenVpnService::class.java).apply {
            action = EvdefenVpnService.ACTION_STOP
        }
        startService(intent)
    }

    /**
     * Reconnect using the last saved VPN parameters.
     * If VPN permission hasn't been granted yet, opens the main app.
     */
    private fun connectVpnFromSaved() {
        val prefs = getSharedPreferences(VpnChannel.PREFS_VPN, Context.MODE_PRIVATE)
        val configJson = prefs.getString(VpnChannel.KEY_CONFIG_JSON, null)
        if (configJson.isNullOrEmpty()) {
            Log.i(TAG, "Tile: no saved config, opening app")
            openApp()
            return
        }
        // prepare returns a consent Intent until the user approves this app as a VPN, and a tile
        // cannot show that dialog, so the app is opened instead.
        if (VpnService.prepare(this) != null) {
            Log.i(TAG, "Tile: VPN permission not granted, opening app")
            openApp()
            return
        }
        Log.i(TAG, "Tile: starting VPN from saved config")
        val intent = Intent(this, EvdefenVpnService::class.java).apply {
            action = EvdefenVpnService.ACTION_START
            // Missing preferences fall back to awg, an empty host, port 0 and kill switch off.
            putExtra(EvdefenVpnService.EXTRA_PROTOCOL, prefs.getString(VpnChannel.KEY_PROTOCOL, "awg"))
            putExtra(EvdefenVpnService.EXTRA_CONFIG_JSON, configJson)
            putExtra(EvdefenVpnService.EXTRA_SERVER_HOST, prefs.getString(VpnChannel.KEY_SERVER_HOST, ""))
            putExtra(EvdefenVpnService.EXTRA_SERVER_PORT, prefs.getInt(VpnChannel.KEY_SERVER_PORT, 0))
            putExtra(EvdefenVpnService.EXTRA_KILL_SWITCH, prefs.getBoolean(VpnChannel.KEY_KILL_SWITCH, false))
        }
        startForegroundService(intent)
    }

    /**
     * Open the main Evdefen app activity.
     * Uses startActivityAndCollapse with a PendingIntent on API 34+ and with the Intent on older APIs.
     */
    private fun openApp() {
        // If the package has no launcher activity, the tap does nothing.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // On API 34 and above, the intent is wrapped in an immutable PendingIntent for this
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        }
    }
}
