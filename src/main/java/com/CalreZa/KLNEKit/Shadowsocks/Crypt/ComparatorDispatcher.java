package com.CalreZa.KLNEKit.Shadowsocks.Crypt;

import app.util2.mb_2;

import cipher.TableSortKey;

import state.VpnState;

import ci.c_2;
import ci.e_2;

import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager;
import com.CalreZa.KLNEKit.Tunnel.TunnelSortComparator;

import java.util.Comparator;

/**
 * A {@link Comparator} backed by a captured target and a selected dispatch path.
 *
 * <p>The raw types mirror the generic lambda bridging javac performs; the
 * retained target's runtime shape makes the cast safe.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public final class ComparatorDispatcher implements Comparator {
    public final int selector;
    public final Object operand;

    // The operand's type must match the selector: 0 needs a TableSortKey, 1 a
    // TunnelSortComparator, 2 an e_2, 3 a VpnState, and any other value c_2[]. A mismatch only
    // fails at the first compare, with ClassCastException.
    public ComparatorDispatcher(int selector, Object operand) {
        this.selector = selector;
        this.operand = operand;
    }

    @Override public final int compare(Object lhs, Object rhs) {
        int selector = this.selector;
        Object operand = this.operand;
        switch (selector) {
            case 0:
                return KLSSTableCrypt.Companion.compareEntries((TableSortKey) operand, lhs, rhs);
            case 1: {
                TunnelSortComparator TunnelSortComparator = (TunnelSortComparator) operand;
                return KLTunnelManager.compareSortKeysWith(TunnelSortComparator, lhs, rhs);
            }
            case 2: {
                e_2 operationn = (e_2) operand;
                // The result is narrowed through Number.intValue, so a long beyond int range would
                // wrap.
                return ((Number) operationn.invoke(lhs, rhs)).intValue();
            }
            case 3: {
                VpnState procedureE = (VpnState) operand;
                return ((Number) procedureE.invoke(lhs, rhs)).intValue();
            }
            default: {
                // compares by each selector in turn until one differs
                c_2[] order = (c_2[]) operand;
                // An empty key array leaves the result at 0, so every pair compares equal.
                int result = 0;
                for (c_2 item : order) {
                    // Each key is evaluated once per side on every comparison, which a sort
                    // repeats many times.
                    Comparable leftValue = (Comparable) item.invoke(lhs);
                    Comparable rightValue = (Comparable) item.invoke(rhs);
                    int r = mb_2.e(leftValue, rightValue);
                    if (r != 0) { result = r; break; }
                }
                return result;
            }
        }
    }
}
