/*
 * Packs nine unrelated one-argument Function bodies into one class, chosen by the kind given at
 * construction together with one captured object that each body casts to its own type. Kinds 0 to
 * 2 delegate, 3 cuts the next frame from a stream's queued buffers, 4 and 5 look values up, 6
 * builds a logger whose level comes from simple-logger properties, 7 rebuilds a nested object with
 * one field swapped, and any other kind returns a certificate's encoded bytes. Kind 3 also creates
 * another kind-3 instance over the same stream when data is left over.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.ProxyServer.KLUDPProxyServer;
import com.CalreZa.KLNEKit.ProxyServer.UdpProxyContext;
import com.sun.jna.Structure;

import app.ui3.oa_2;

import en.e_2;

import gn.q_2;

import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Function;

import mb.e2_2;
import mb.k2_2;
import mb.s0_2;
import mb.t0_2;
import mb.u0_2;
import mb.u1_2;
import mb.v0_2;
import mb.w0_2;
import mb.z0_2;
import mb.z1_2;

public final class FunctionDispatcher implements Function {
    public final int kind;
    /**
     * Receiver or context for the selected body; its runtime type must match what the chosen kind
     * casts it to.
     */
    public final Object captured;

    public FunctionDispatcher(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            case 0: {
                return KLEngineHealth.applyHealthProbe((HealthProbe)this.captured, object);
            }
            case 1: {
                return KLUDPProxyServer.applyUdpContext((UdpProxyContext)this.captured, object);
            }
            case 2: {
                return Structure.b((Class)this.captured, (Class)object);
            }
            case 3: {
                dn.g_2 stream = (dn.g_2)this.captured;
                int maxSize = (Integer)object;
                // n minus m is the pending byte count, and 10 bytes of the caller's maxSize are
                // held back; for example m=40, n=100 and maxSize=50 give available 60 and length
                // 40.
                int available = stream.n - stream.m;
                int length = Integer.min(available, maxSize - 10);
                e_2 frame = null;
                // A zero length returns null with nothing consumed; a maxSize under 10 makes
                // length negative, and the array allocation below then throws
                // NegativeArraySizeException.
                if (length == 0) return frame;
                // When only part of the pending bytes fit, as with 40 of 60, a fresh kind-3
                // dispatcher over the same stream is handed to stream.e.g with 10, stream.b and a
                // second callback before anything is consumed here.
                if (length < available) {
                    stream.e.g(new FunctionDispatcher(3, stream), 10, stream.b, new an.k_2(1, stream));
                }
                // Drain the queued buffers into one array of the chosen length.
                byte[] data = new byte[length];
                int offset = 0;
                // Copies from the head buffer of list k and drops each buffer once it is empty;
                // the queued buffers must hold at least length bytes in total, or get(0) on an
                // emptied list throws.
                while (offset < length) {
                    int chunk = Integer.min(length - offset, ((ByteBuffer)stream.k.get((int)0)).remaining());
                    ((ByteBuffer)stream.k.get((int)0)).get(data, offset, chunk);
                    if (((ByteBuffer)stream.k.get((int)0)).remaining() == 0) {
                        stream.k.remove(0);
                    }
                    offset += chunk;
                }
                q_2 record = stream.a.a;
                long streamOffset = stream.m;
                // The frame records the start position m before it advances, the copied bytes and
                // their count.
                frame = new e_2();
                frame.a = streamOffset;
                frame.c = data;
                frame.b = length;
                // The buffer has length plus 12 bytes; 6, the start position and the length are
                // written by oa_2 helpers ahead of the data, and everything up to the position is
                // copied into encoded.
                ByteBuffer buffer = ByteBuffer.allocate(length + 12);
                oa_2.b(buffer, 6);
                oa_2.c(buffer, streamOffset);
                oa_2.b(buffer, length);
                buffer.put(data);
                byte[] encoded = new byte[buffer.position()];
                buffer.rewind();
                buffer.get(encoded);
                // Advancing m only after the frame and encoding are built keeps both keyed to the
                // start position; in the example the next call begins at 80.
                stream.m += (long)length;
                return frame;
            }
            case 4: {
                return (kn.d)((kn.c_2)this.captured).g.get((Long)object);
            }
            case 5: {
                // Indexes the captured array by the argument's ordinal, so the array needs a slot
                // for every ordinal that can be passed.
                return ((ln.j[])((fb.b_2)this.captured).a)[((bn.a_2)object).ordinal()];
            }
            case 6: {
                String name = (String)object;
                long startTime = nl.a_2.d_2;
                nl.c_2 config = nl.a_2.g;
                // The level starts at 20, but both outcomes below overwrite it.
                nl.a_2 logger = new nl.a_2();
                logger.b = 20;
                logger.c = null;
                logger.a = name;
                int length = name.length();
                String level = null;
                // Walk up the dotted name until a configured level is found.
                for (; level == null && length > -1; length = String.valueOf(name).lastIndexOf(".")) {
                    // For "a.b.c" the keys tried are org.slf4j.simpleLogger.log.a.b.c, then
                    // ...a.b, then ...a; lastIndexOf returning -1 after the last segment ends the
                    // loop.
                    name = name.substring(0, length);
                    level = config.b("org.slf4j.simpleLogger.log." + name);
                    if (level == null) {
                        level = null;
                    }
                }
                // A found level string is converted by nl.c_2.c; otherwise the shared config's
                // default a applies.
                if (level != null) {
                    logger.b = nl.c_2.c(level);
                    return logger;
                }
                logger.b = config.a;
                return logger;
            }
            case 7: {
                // Copies the inner details of the captured source with field d replaced by the
                // argument, then rebuilds inner and outer through their builders.
                t0_2 source = (t0_2)this.captured;
                z1_2 replacement = (z1_2)object;
                s0_2 outerBuilder = source.a();
                k2_2 inner = source.c;
                u0_2 innerBuilder = inner.a();
                w0_2 details = (w0_2)((v0_2)inner).a;
                List entries = details.a;
                e2_2 primary = details.b;
                u1_2 secondary = details.c;
                z0_2 extra = details.e;
                List binaries = details.f;
                // A null binaries list aborts with IllegalStateException, its message built from
                // the "Missing required properties:" label and " binaries", before any builder
                // field is set.
                if (binaries == null) {
                    StringBuilder builder = new StringBuilder();
                    if (binaries == null) {
                        builder.append(" binaries");
                    }
                    String message = j0.f_2.o(builder, "Missing required properties:");
                    throw new IllegalStateException(message);
                }
                // Fields a, b, c, e and f pass through in their original positions; only the
                // fourth slot takes the replacement.
                innerBuilder.a = new w0_2(entries, primary, secondary, replacement, extra, binaries);
                outerBuilder.c = innerBuilder.a();
                return outerBuilder.a();
            }
        }
        // Any kind outside 0 to 7 lands here; the argument must be an X509Certificate, and an
        // encoding failure is rethrown as a RuntimeException wrapping the cause.
        Certificate certificate = (X509Certificate)object;
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
