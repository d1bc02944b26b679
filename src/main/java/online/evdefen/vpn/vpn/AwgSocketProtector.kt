/*
 * Passes vpnlibs socket descriptors to VpnService.protect, narrowed from Long to Int.
 */
package online.evdefen.vpn.vpn

import android.net.VpnService
import vpnlibs.Protector

internal class AwgSocketProtector(private val service: VpnService) : Protector {
    override fun protect(fd: Long): Boolean {
        return service.protect(fd.toInt())
    }
}
