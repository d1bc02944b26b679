/*
 * Answers two calls from the Dart side on one method channel: it reports the installed app's
 * version name and long version code, and it starts the system package installer on an APK file
 * that is already downloaded. The constructor registers this object as the channel's handler, so
 * the channel is live as soon as the object is built. Each call then goes through onMethodCall,
 * which dispatches by method name and replies exactly once through the given result.
 */
package online.evdefen.vpn

import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * UpdateChannel wires the app update MethodChannel inside MainActivity.
 *
 * MethodChannel "online.evdefen.vpn/update":
 *   - "getVersion"  → {version_name, version_code} of the installed app
 *   - "installApk"  → Map with "path" of a downloaded APK, handed to the system installer
 */
class UpdateChannel(
    private val activity: MainActivity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "UpdateChannel"
        const val METHOD_CHANNEL = "online.evdefen.vpn/update"
        /** Must match the provider's authorities in AndroidManifest.xml. */
        const val FILE_PROVIDER_AUTHORITY = "online.evdefen.vpn.fileprovider"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }

    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
            .setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getVersion" -> {
                // Flags 0 asks for no extra package data; the compat helper reads the long version
                // code, so the reply holds a Long on every API level.
                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                result.success(mapOf(
                    "version_name" to info.versionName,
                    "version_code" to PackageInfoCompat.getLongVersionCode(info),
                ))
            }
            "installApk" -> handleInstallApk((call.arguments as? Map<*, *>)?.get("path") as? String, result)
            else -> result.notImplemented()
        }
    }

    private fun handleInstallApk(path: String?, result: MethodChannel.Result) {
        val apk = path?.let { File(it) }
        // A null path, a call with no arguments map and a path that is not an existing regular
        // file all end in INVALID_ARGS before any intent is built.
        if (apk == null || !apk.isFile) {
            result.error("INVALID_ARGS", "installApk() requires the path of a downloaded APK, got: $path", null)
            return
        }
        try {
            // The installer reads the file through a content URI granted to it for this intent.
            val uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                // The read grant lets the receiving installer open the content URI, and NEW_TASK
                // starts it as a task of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start the installer", e)
            // getUriForFile throws when the file lies outside the provider's configured paths, and
            // startActivity throws when no activity takes the intent; both reach the Dart side as
            // INSTALL_FAILED.
            result.error("INSTALL_FAILED", e.message ?: "Failed to start the installer", null)
        }
    }
}
