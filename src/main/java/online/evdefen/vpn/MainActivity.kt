/*
 * Exposes native Android functions to Flutter through method channels and keeps a plain-text crash
 * log. Configuring the engine creates the VPN and update channels, a channel that reads or clears
 * the log, and one that lists installed apps. It also installs a process-wide uncaught-exception
 * handler that writes to the log. The activity passes the VPN permission result and its own
 * destruction to vpnChannel.
 */
package online.evdefen.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import online.evdefen.vpn.vpn.VpnChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : FlutterActivity() {

    /**
     * Nullable because it is only created in configureFlutterEngine, and the lifecycle callbacks
     * below skip it while it is still null.
     */
    private var vpnChannel: VpnChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        logDir = filesDir
        vpnChannel = VpnChannel(this, flutterEngine)
        UpdateChannel(this, flutterEngine)

        // ── Crash log channel ─────────────────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "online.evdefen.vpn/crash_log")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getLogs"   -> result.success(readCrashLog())
                    "clearLogs" -> { clearCrashLog(); result.success(null) }
                    else        -> result.notImplemented()
                }
            }

        // ── Installed apps channel ────────────────────────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "online.evdefen.vpn/apps")
            .setMethodCallHandler { call, result ->
                if (call.method == "getInstalledApps") {
                    try {
                        val pm = packageManager
                        // Apps with the FLAG_SYSTEM bit set are dropped, leaving user-installed
                        // apps, each sent as a map of package and label strings sorted by label.
                        val packages = pm.getInstalledApplications(0)
                            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
                            .map { mapOf(
                                "package" to it.packageName,
                                "label" to pm.getApplicationLabel(it).toString()
                            )}
                            .sortedBy { it["label"] }
                        result.success(packages)
                    } catch (e: Exception) {
                        result.error("APPS_ERROR", e.message, null)
                    }
                } else {
                    result.notImplemented()
                }
            }

        // ── Global uncaught exception handler ─────────────────────────────────
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is captured first and called after logging, so the crash is
        // still processed as before once its stack trace is on disk.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            writeCrashLog("FATAL [${thread.name}] ${throwable.stackTraceToString()}")
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN permission request is forwarded, as a boolean that is true for RESULT_OK.
        if (requestCode == VpnChannel.REQUEST_VPN_PERMISSION) {
            vpnChannel?.onVpnPermissionResult(resultCode == RESULT_OK)
        }
    }

    override fun onDestroy() {
        vpnChannel?.dispose()
        super.onDestroy()
    }

    // ── File-based log ────────────────────────────────────────────────────────
    // Usage from anywhere in the app:
    //   MainActivity.writeCrashLog("something went wrong")
    companion object {
        /**
         * The app's filesDir, kept once an activity configures the engine, so that every writer
         * appends to the file that getLogs reads.
         */
        @Volatile private var logDir: File? = null

        /**
         * Callable without an Activity: before one has set logDir it falls back to the primary
         * user's files path; write failures are only logged, never thrown, which matters inside
         * the crash handler.
         */
        fun writeCrashLog(msg: String) {
            try {
                val sdf = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
                val line = "[${sdf.format(Date())}] $msg\n"
                val dir  = logDir ?: File("/data/data/online.evdefen.vpn/files")
                if (!dir.exists()) dir.mkdirs()
                File(dir, "crash.log").appendText(line)
            } catch (e: Exception) {
                Log.e("CrashLog", "Failed to write crash log", e)
            }
        }
    }

    private fun crashLogFile() = File(filesDir, "crash.log")

    private fun readCrashLog(): String {
        val f = crashLogFile()
        // Returns at most the last 8000 characters, so a 10000-character log yields characters
        // 2000 to 9999; a missing file yields an empty string.
        return if (f.exists()) f.readText().takeLast(8000) else ""
    }

    private fun clearCrashLog() { crashLogFile().delete() }
}
