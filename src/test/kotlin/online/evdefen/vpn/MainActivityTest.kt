/*
 * Drives MainActivity through the channels it registers, by way of AndroidSystem, which starts the
 * activity, plays the Dart side and records started activities. Each test builds a fresh system
 * through start, and the @After hook destroys the services that system created. The tests cover
 * start-up, the installed-apps list, the crash log and the update channel.
 */
package online.evdefen.vpn

import android.content.Intent
import host.AndroidSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Start, installed apps, crash log and app update, through the channels MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Nullable, so stop still runs when a test fails before calling start.
     */
    private var system: AndroidSystem? = null

    private fun start() = AndroidSystem().also { system = it }

    @After
    fun stop() {
        system?.destroy()
    }

    @Test
    fun `the app starts with every channel and reports disconnected`() {
        val system = start()
        assertEquals("disconnected", system.call("vpn", "getStatus")!!.value)
        for (channel in listOf("vpn", "apps", "crash_log", "update")) {
            // Each channel must answer an unknown method with notImplemented; a channel with no
            // handler comes back as a MISSING_PLUGIN error whose implemented flag is true, so this
            // assertion would fail.
            assertFalse(channel, system.call(channel, "noSuchMethod")!!.implemented)
        }
    }

    @Test
    fun `installed apps are the user's own, sorted by label`() {
        val system = start()
        system.install("com.example.zeta", "Zeta", system = false)
        system.install("com.example.alpha", "Alpha", system = false)
        system.install("com.android.settings", "Settings", system = true)
        @Suppress("UNCHECKED_CAST")
        val apps = system.call("apps", "getInstalledApps")!!.value as List<Map<String, String>>
        // Settings, installed as a system app, is absent, and the remaining labels come back in
        // alphabetical order.
        assertEquals(listOf("Alpha", "Zeta", "vpn eshkereee"), apps.map { it["label"] })
        assertEquals("com.example.alpha", apps[0]["package"])
    }

    @Test
    fun `the crash log holds what the app and the crash handler wrote, and is cleared`() {
        val previous = mutableListOf<String>()
        val default = Thread.getDefaultUncaughtExceptionHandler()
        // A recording handler is installed before the app starts, so the check on previous shows
        // that the app's crash handler passes the crash on to the one already in place; finally
        // restores the JVM's handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, _ -> previous += thread.name }
        try {
            val system = start()
            assertEquals("", system.call("crash_log", "getLogs")!!.value)
            MainActivity.writeCrashLog("written by the service")
            system.crash("boom")
            val log = system.call("crash_log", "getLogs")!!.value as String
            assertTrue(log, log.contains("] written by the service\n"))
            assertTrue(log, log.contains("] FATAL [worker] java.lang.IllegalStateException: boom"))
            assertEquals(listOf("worker"), previous)

            // 9003 characters plus the entry's prefix push the log past its limit, and getLogs
            // then returns only the last 8000 characters, which still end with the newest entry.
            MainActivity.writeCrashLog("x".repeat(9000) + "end")
            val tail = system.call("crash_log", "getLogs")!!.value as String
            assertEquals(8000, tail.length)
            assertTrue(tail.endsWith("end\n"))

            system.call("crash_log", "clearLogs")
            assertEquals("", system.call("crash_log", "getLogs")!!.value)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(default)
        }
    }

    @Test
    fun `getVersion gives the installed version`() {
        val reply = start().call("update", "getVersion")!!
        assertEquals(mapOf("version_name" to "1.0.0", "version_code" to 1L), reply.value)
    }

    @Test
    fun `installApk hands the file to the system installer`() {
        val system = start()
        val apk = File(system.app.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals(null, system.call("update", "installApk", mapOf("path" to apk.path))!!.errorCode)
        val intent = system.startedActivities.single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://online.evdefen.vpn.fileprovider/cache/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking with the expected flags checks that both are set while allowing any others.
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun `installApk refuses a missing file or path`() {
        val system = start()
        val missing = File(system.app.cacheDir, "missing.apk").path
        assertEquals("INVALID_ARGS", system.call("update", "installApk", mapOf("path" to missing))!!.errorCode)
        // With no arguments there is no path to read, so the same error comes back, and no
        // installer starts in either case.
        assertEquals("INVALID_ARGS", system.call("update", "installApk")!!.errorCode)
        assertTrue(system.startedActivities.isEmpty())
    }
}
