/*
 * Defers one of sixteen static calls on KLTunnel, KLTunnelManager, KLTunnelRecordPushCoordinator
 * or KLTunnelRecordPushQueue, and returns that call's result as an Object.
 */
package com.CalreZa.KLNEKit.Tunnel;

// Runs one of several static tunnel tasks, chosen by kind.
public final class TunnelSupplier implements functions.Thunk {
    @Override
    public final Object invoke() {
        // Holds the int results of kinds 4 and 5, which leave the switch and are boxed to Integer
        // at the final return.
        int count;
        switch (this.kind) {
            // Kinds 0 to 2 call KLTunnel, kinds 3 to 13 call KLTunnelManager and kind 14 calls the
            // push coordinator.
            case 0: {
                return KLTunnel.createTimeoutScheduler();
            }
            case 1: {
                return KLTunnel.createTunnelQueue();
            }
            case 2: {
                return KLTunnel.emptyTaskForTesting();
            }
            case 3: {
                return KLTunnelManager.networkChangedNow();
            }
            case 4: {
                count = KLTunnelManager.heldSocketCountNow();
                break;
            }
            // For example, with three tunnels counted, kind 5 stores 3 here and invoke returns
            // Integer 3.
            case 5: {
                count = KLTunnelManager.countTunnels();
                break;
            }
            case 6: {
                return KLTunnelManager.countLiveTunnelsByGeneration();
            }
            case 7: {
                return KLTunnelManager.closeAllNow();
            }
            case 8: {
                return KLTunnelManager.currentTunnelRecordSnapshotsStatic();
            }
            case 9: {
                return KLTunnelManager.resetOutageAdmissionNow();
            }
            case 10: {
                return KLTunnelManager.runHeldCheck();
            }
            case 11: {
                return KLTunnelManager.closeTUNTunnelsNow();
            }
            case 12: {
                return KLTunnelManager.createHeldCheckScheduler();
            }
            case 13: {
                return KLTunnelManager.createTunnelQueue();
            }
            case 14: {
                return KLTunnelRecordPushCoordinator.snapshotDroppedRecord();
            }
            // Kind 15 and every other unmatched value, negatives included, fall through to
            // KLTunnelRecordPushQueue.noOp.
            default: {
                return KLTunnelRecordPushQueue.noOp();
            }
        }
        return count;
    }

    public TunnelSupplier(int kind) {
        this.kind = kind;
    }

    public final int kind;
}
