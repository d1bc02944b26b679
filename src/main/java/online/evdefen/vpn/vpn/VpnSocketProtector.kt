package online.evdefen.vpn.vpn

import android.net.VpnService
import vpnlibs.Protector

/**
 * VpnSocketProtector implements the Protector interface by calling
 * VpnService.protect(fd), so protected sockets bypass the VPN TUN interface.
 */
internal class VpnSocketProtector(private val service: VpnService) : Protector {
    /**
     * Narrows the descriptor to Int for VpnService.protect and returns its result.
     */
    override fun protect(fd: Long): Boolean {
        return service.protect(fd.toInt())
    }
}
