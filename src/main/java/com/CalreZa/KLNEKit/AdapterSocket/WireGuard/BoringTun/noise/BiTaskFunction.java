/*
 * Routes a two-argument apply() to one of four behaviours chosen by mode, using target as the
 * captured context. Modes 0 and 1 and the default pass their arguments to static helpers of
 * RateLimiter, KLMITMManager and KLNotificationCenter. Mode 2 reads a packet's trailing 16 bytes
 * and checks them against values held by the l_2 target. On a match it either only logs or moves
 * that target into state 6 with a delayed follow-up task, and it returns whether a match was
 * found.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

import app.animation.ActionDispatcher;
import app.animation.DispatchingFunction2;

import cm.e_2;

import com.CalreZa.KLNEKit.Manager.KLMITMManager;
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter;

import im.g_2;
import im.l_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.net.ssl.SSLEngine;

public final class BiTaskFunction implements BiFunction {
    public final int mode;
    public final Object target;

    public BiTaskFunction(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        int i = this.mode;
        Object obj3 = this.target;
        switch (i) {
            case 0:
                return RateLimiter.computeEntry((ActionDispatcher) obj3, obj, obj2);
            case 1:
                return KLMITMManager.selectApplicationProtocol((ArrayList) obj3, (SSLEngine) obj, (List) obj2);
            case 2:
                // The last 16 bytes of the packet are compared against known stateless reset tokens
                byte[] bArr = new byte[16];
                ByteBuffer byteBuffer = (ByteBuffer) obj;
                // This leaves the buffer positioned at its limit after the read. A buffer shorter
                // than 16 bytes gives a negative position, which makes position() throw
                // IllegalArgumentException.
                byteBuffer.position(byteBuffer.limit() - 16);
                byteBuffer.get(bArr);
                l_2 connection = (l_2) obj3;
                boolean z = false;
                if (connection.K.f.a.values().stream().filter(new e_2(4)).anyMatch(new cm.c_2(bArr, 1))) {
                    connection.g(new zl.c_2(3, true, null, null, null));
                    if (h8.c_2.a(connection.p)) {
                        connection.c.debug("Received stateless reset");
                    } else {
                        connection.F.j();
                        connection.I.a();
                        connection.p = 6;
                        // The follow-up task g_2(connection, 5) is scheduled three times the F.d()
                        // value in milliseconds later; for example, 100 gives a delay of 300 ms.
                        int timeout = connection.F.d();
                        g_2 task = new g_2(connection, 5);
                        // A rejected schedule is ignored, so p still becomes 6 and the draining
                        // message is still logged even though no follow-up task will run.
                        try {
                            connection.s.schedule(task, timeout * 3, TimeUnit.MILLISECONDS);
                        } catch (RejectedExecutionException unused) {
                        }
                        connection.c.info("Entering draining state because stateless reset was received");
                    }
                    // z is set whenever a token matched, in both the log-only branch and the
                    // draining branch.
                    z = true;
                }
                return Boolean.valueOf(z);
            default:
                return KLNotificationCenter.applyMerge((DispatchingFunction2) obj3, obj, obj2);
        }
    }
}
