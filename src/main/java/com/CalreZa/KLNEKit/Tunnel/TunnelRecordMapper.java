/*
 * Stateless function that casts its argument to KLTunnelRecord and returns what
 * KLTunnelRecordPushCoordinator.updateRecord gives back; an argument of any other type throws
 * ClassCastException.
 */
package com.CalreZa.KLNEKit.Tunnel;

import com.CalreZa.KLNEKit.Record.KLTunnelRecord;

public final class TunnelRecordMapper implements functions.Function1 {
    @Override
    public final Object invoke(Object o) {
        return KLTunnelRecordPushCoordinator.updateRecord((KLTunnelRecord) o);
    }
}
