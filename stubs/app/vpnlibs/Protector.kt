/* Stand-in for vpnlibs' socket protector callback (see Vpnlibs.kt). */
package vpnlibs

interface Protector {
    fun protect(fd: Long): Boolean
}
