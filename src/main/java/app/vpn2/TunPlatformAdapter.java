package app.vpn2;

import com.CalreZa.KLNEKit.TUN.Platform.KLSocketProtector;
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadataResolver;
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO;
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter;
import di.a_2;

/**
 * Bundles packet I/O, socket protection and connection-owner lookup for the KLNEKit TUN layer.
 */
public final class TunPlatformAdapter implements KLTUNPlatformAdapter {

    public final AndroidTunPacketIO packetIO;
    public final SocketProtector socketProtector;
    public final ConnectionOwnerResolver metadataResolver;
    public final Integer nativeTunFd;

    public TunPlatformAdapter(AndroidTunPacketIO packetIO, ConnectionOwnerResolver connectionOwnerResolver) {
        this.packetIO = packetIO;
        // Each adapter owns a fresh SocketProtector.
        this.socketProtector = new SocketProtector();
        this.metadataResolver = connectionOwnerResolver;
        // The descriptor is read once here, so later results of tunStream are not seen. A null
        // result is kept and returned as is.
        this.nativeTunFd = (Integer) packetIO.tunStream.invoke();
    }

    @Override
    public final a_2 getAddressFamilyProvider() {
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
