/*
 * The system's part that Robolectric does not do, done in its own way (shadow classes), for the
 * start example and the tests alike (named in src/test/resources/robolectric.properties):
 * - ShadowVpnServiceBuilder stands in for the VPN device: establish() hands out a descriptor on a
 *   temporary file in place of a TUN, and keeps what the app configured on it readable;
 *   verifyApp asks the package manager, as the system does, whether an app is installed; and
 *   the String forms of addAddress, addRoute and addDnsServer parse the numeric address
 *   themselves, as the JVM's InetAddress lacks Android's parseNumericAddress.
 * - ShadowTileServiceCollapse collapses nothing and sends the tile's PendingIntent, as the
 *   system does for TileService.startActivityAndCollapse from SDK 34 on.
 */
package host

import android.app.PendingIntent
import android.net.LinkAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import com.android.internal.net.VpnConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTileService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

/** What the app set up on the last TUN it established; [fd] is the descriptor it got. */
class Tun(
    val addresses: List<String>,
    val allowedApps: List<String>,
    val disallowedApps: List<String>,
    val bypassable: Boolean,
    val fd: ParcelFileDescriptor,
) {
    val isOpen get() = fd.fileDescriptor.valid()

    override fun toString() =
        "addresses=$addresses allowed=$allowedApps disallowed=$disallowedApps bypassable=$bypassable open=$isOpen"
}

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    companion object {
        @JvmStatic var lastTun: Tun? = null
    }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(numeric(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(numeric(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(numeric(address))

    private fun numeric(address: String): InetAddress {
        require(address.isNotEmpty() && address.all { it.isLetterOrDigit() && it.lowercaseChar() <= 'f' || it in ".:" }) {
            "Not a numeric address: $address"
        }
        return InetAddress.getByName(address)
    }

    @Implementation
    protected fun verifyApp(packageName: String) {
        val service = ReflectionHelpers.getField<VpnService>(builder, "this$0")
        service.packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        val addresses = ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses")
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        val fd = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
        lastTun = Tun(addresses.map { it.toString() }, config.allowedApplications.orEmpty(),
            config.disallowedApplications.orEmpty(), config.allowBypass, fd)
        return fd
    }
}

@Implements(TileService::class)
class ShadowTileServiceCollapse : ShadowTileService() {
    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
