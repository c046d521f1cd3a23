/*
 * Adapts an AndroidTunPacketIO, a socket protector and a connection metadata resolver to
 * KLTUNPlatformAdapter. The getters return the objects given to the constructor, and the file
 * descriptor is the value read from the packet IO at construction. The address family provider
 * comes from the interface's default implementation.
 */
package app.vpn2;

import com.CalreZa.KLNEKit.TUN.Platform.KLSocketProtector;
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadataResolver;
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO;
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter;
import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability;

import app.callbacks2.AndroidTunPacketIO;
import kotlin.jvm.functions.Function0;

public final class TunPlatformAdapter implements KLTUNPlatformAdapter {

    public final AndroidTunPacketIO packetIO;
    public final KLSocketProtector socketProtector;
    public final KLTUNConnectionMetadataResolver metadataResolver;
    public final Integer nativeTunFd;

    /**
     * The third argument is stored as the metadata resolver that getConnectionMetadataResolver
     * returns.
     */
    public TunPlatformAdapter(AndroidTunPacketIO packetIO, KLSocketProtector socketProtector, KLTUNConnectionMetadataResolver connectionOwnerResolver) {
        this.packetIO = packetIO;
        this.socketProtector = socketProtector;
        this.metadataResolver = connectionOwnerResolver;
        // The descriptor is read once here. A null result is kept and returned as is.
        this.nativeTunFd = packetIO.getNativeFd();
    }

    @Override
    public final Function0<KLAddressFamilyAvailability> getAddressFamilyProvider() {
        // Delegates to the interface's DefaultImpls, so this Java class keeps the interface's
        // default provider and does not define its own.
        return KLTUNPlatformAdapter.DefaultImpls.getAddressFamilyProvider(this);
    }

    @Override
    public final KLTUNConnectionMetadataResolver getConnectionMetadataResolver() {
        return this.metadataResolver;
    }

    @Override
    public final Integer getNativeTunFileDescriptor() {
        return this.nativeTunFd;
    }

    @Override
    public final KLTUNPacketIO getPacketIO() {
        return this.packetIO;
    }

    @Override
    public final KLSocketProtector getSocketProtector() {
        return this.socketProtector;
    }

}
