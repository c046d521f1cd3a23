/*
 * Maps the selector fixed at construction to one zero-argument result: a constant, a clock
 * reading, a call into KLTUNManager or KLLwIPNative, a prebuilt object, a thrown exception, an
 * IPv4/IPv6 availability check, or a new keystore AES key. Callers must cast the Any? result to
 * what their selector yields. The availability branch also writes the shared
 * NetworkAddresses.lastAvailability, which every instance sees.
 */
package app.proxy.editor

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import data.sources.ApiProvider
import app.chute.core.NetworkAddresses
import app.license.KeyStoreHelper
import app.ui.DispatchingReference
import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import javax.crypto.KeyGenerator

/** Zero-argument provider; [selector] picks the value that is produced. */
class LazyProvider(val selector: Int) : Function0<Any?> {

    /**
     * The helper is not read; this constructor only fixes the selector at 17, the keystore key
     * branch.
     */
    constructor(helper: KeyStoreHelper) : this(17)

    override fun invoke(): Any? {
        when (selector) {
            0 -> return null
            1 -> return Unit
            // nanoTime has an arbitrary origin, so these milliseconds suit measuring intervals,
            // not telling wall-clock time.
            2 -> return System.nanoTime() / 1000000L
            3 -> return KLTUNManager.isRunning()
            4 -> return KLLwIPNative.getLastError()
            5 -> return ApiProvider(RemoteFactories.DefaultDispatcher)
            6 -> return l0.k_2(
                n1.d0_2.e(0xFF6200EEL),
                n1.d0_2.e(0xFF3700B3L),
                n1.d0_2.e(0xFF03DAC6L),
                n1.d0_2.e(0xFF018786L),
                n1.n_2.d_2,
                n1.n_2.d_2,
                n1.d0_2.e(0xFFB00020L),
                n1.n_2.d_2,
                n1.n_2.b,
                n1.n_2.b,
                n1.n_2.b,
                n1.n_2.d_2
            )
            7 -> return l0.s_2.a
            8 -> return SpacingValue(0)
            9 -> return null
            10 -> return l0.o0()
            11 -> throw NullPointerException()
            12 -> {
                // Invoking this bound reference to NetworkAddresses.connectedSourceAddress with a
                // probe address gives an InetAddress? result, and a null result counts as no
                // connectivity for that family.
                val local4ToInetterMapperDelegate = DispatchingReference(
                    1,
                    NetworkAddresses,
                    NetworkAddresses::class.java,
                    "connectedSourceAddress",
                    "connectedSourceAddress(Ljava/net/InetAddress;)Ljava/net/InetAddress;",
                    0,
                    16
                )
                val connectedSourceV4 =
                    local4ToInetterMapperDelegate.invoke(NetworkAddresses.ipv4ProbeAddress) as InetAddress?
                val hasIpv4 = connectedSourceV4?.let {
                    it is Inet4Address &&
                            !it.isAnyLocalAddress &&
                            !it.isLoopbackAddress &&
                            !it.isLinkLocalAddress
                } == true
                val connectedSourceV6 =
                    local4ToInetterMapperDelegate.invoke(NetworkAddresses.ipv6ProbeAddress) as InetAddress?
                // Only a global IPv6 source counts; unique local addresses (fc00::/7) are excluded
                val hasIpv6 = connectedSourceV6?.let {
                    it is Inet6Address &&
                            !it.isAnyLocalAddress &&
                            !it.isLoopbackAddress &&
                            !it.isLinkLocalAddress &&
                            !it.isSiteLocalAddress &&
                            !it.isMulticastAddress &&
                            (it.address[0].toInt() and 0xFE) != 0xFC
                } == true
                val availability = KLAddressFamilyAvailability(hasIpv4, hasIpv6)
                // The shared lastAvailability changes only when the pair differs, and the pair is
                // returned either way.
                if (availability != NetworkAddresses.lastAvailability) {
                    NetworkAddresses.lastAvailability = availability
                    availability.getIpv4()
                    availability.getIpv6()
                }
                return availability
            }
            13 -> return Unit
            14 -> throw IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present")
            // Division truncates, so 1700000999 ms gives 1700000 s; cases 15 and 16 return the
            // same value.
            15 -> return System.currentTimeMillis() / 1000L
            16 -> return System.currentTimeMillis() / 1000L
            17 -> {
                // Each call generates a new 256-bit AES key in AndroidKeyStore under the fixed
                // alias, usable only for GCM encryption and decryption without padding.
                val keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore")
                keyGen.init(
                    KeyGenParameterSpec.Builder(
                        "chute.license.aes.v1",
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build()
                )
                return keyGen.generateKey()
            }
            else -> {
                u0.q_2.d("Unexpected call to default provider")
                throw b7.f0_2(false, 9)
            }
        }
    }
}
