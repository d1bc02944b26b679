/*
 * Host example for the README's start command (./start): it starts the app under Robolectric, as
 * a device would, and plays the Dart UI and the system from standard input, one line a step:
 *   <channel> <method> [JSON arguments]   a call on online.evdefen.vpn/<channel>
 *   system consent-needed | consent yes|no | revoke | notification [action title]
 *          | install <package> <label> [system] | crash | tun | tunnels
 *   tile listen | click | show
 * It prints each reply, each state event, and each activity the app starts. It is a Robolectric
 * test class only so that Robolectric hosts it; main runs it.
 */
package host

import android.service.quicksettings.Tile
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vpnlibs.Vpnlibs
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartHost {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun run() {
        val system = AndroidSystem(::println)
        println("started: channels vpn, vpn_events, apps, crash_log, update")
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            println("> $line")
            try {
                step(system, line.trim().split(Regex("\\s+"), limit = 3))
            } catch (e: Exception) {
                println("error: $e")
            }
        }
    }

    private fun step(system: AndroidSystem, words: List<String>) {
        val arg = words.getOrNull(2)
        when (words[0]) {
            "system" -> when (words.getOrNull(1)) {
                "consent-needed" -> system.consentNeeded().also { println("VpnService.prepare now asks for consent") }
                "consent" -> if (!system.consent(arg == "yes")) println("error: no consent screen is showing")
                "revoke" -> if (!system.revoke()) println("error: the VPN service is not running")
                "notification" -> if (arg == null) {
                    system.notifications().forEach { n ->
                        println("notification: ${n.extras.getCharSequence("android.text")} " +
                            "[${n.actions.orEmpty().joinToString { it.title }}]")
                    }
                } else if (!system.tapNotificationAction(arg)) println("error: no notification action '$arg'")
                "install" -> {
                    val (pkg, label, kind) = (arg ?: "").split(" ") + listOf("", "", "")
                    require(pkg.isNotEmpty() && label.isNotEmpty()) { "usage: system install <package> <label> [system]" }
                    system.install(pkg, label, kind == "system")
                    println("installed $pkg")
                }
                "crash" -> system.crash("crash on a worker thread").also { println("thread 'worker' crashed") }
                "tun" -> println("tun: ${ShadowVpnServiceBuilder.lastTun}")
                "tunnels" -> println("tunnels: ${Vpnlibs.tunnels} tun2socks: ${Vpnlibs.tun2socks}")
                else -> println("error: unknown system word '${words.getOrNull(1)}'")
            }
            "tile" -> when (words.getOrNull(1)) {
                "listen" -> system.tileListen()
                "click" -> system.tileClick()
                "show" -> system.tile.qsTile.let {
                    val state = if (it.state == Tile.STATE_ACTIVE) "active" else "inactive"
                    println("tile: $state '${it.label}' (${it.contentDescription})")
                }
                else -> println("error: unknown tile word '${words.getOrNull(1)}'")
            }
            else -> {
                val method = words.getOrNull(1) ?: throw IllegalArgumentException("usage: <channel> <method> [JSON]")
                system.call(words[0], method, arg?.let { fromJson(JSONTokener(it).nextValue()) })
            }
        }
    }

    /** As Flutter's codec hands values over: maps, lists, and Int where a number fits. */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        else -> value
    }
}
