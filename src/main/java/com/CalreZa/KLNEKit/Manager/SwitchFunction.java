/*
 * Maps a kind number onto one static single-argument routine in the manager classes, so one
 * callback type can serve many small lambdas. No state is captured, so the result depends only on
 * kind and the argument. invoke casts its argument to the type the chosen routine takes, so a
 * mismatched argument throws ClassCastException.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.Configurations.KLPolicy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import ci.c_2;
import ki.g_2;

public final class SwitchFunction implements c_2 {
    public final int kind;

    public SwitchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // Callers choose behaviour only by number, so renumbering a case silently changes what
        // existing instances do. Kinds 6, 9 and 17 all take a Byte, but each goes to a different
        // manager's formatByte.
        switch (this.kind) {
            case 0:
                return KLRuleSetIndex.Companion.handleLookupConnection((KLRuleSetIndex.LookupConnection) obj);
            case 1:
                return KLEngineHealth.healthStatus((String) obj);
            case 2:
                return KLLogManager.logObject(obj);
            case 3:
                return KLLogManager.logRecord((g_2) obj);
            case 4:
                return KLMacOSBundleICONProvider.matchesIconFile((File) obj);
            case 5:
                return KLMacOSSystemNetworkProvider.mapSsidLine((String) obj);
            case 6:
                return KLModuleManager.formatByte((Byte) obj);
            case 7:
                return KLPolicyManager.factoryName((KLAdapterFactory) obj);
            case 8:
                return KLPolicyManager.isTailscalePolicy((KLPolicy) obj);
            case 9:
                return KLPolicyManager.formatByte((Byte) obj);
            case 10:
                return KLRecordManager.recordProcessName((Map) obj);
            case 11:
                return KLRecordManager.recordTimestamp((Map) obj);
            case 12:
                // Kinds 12 through 16 all take a MatchState and hand it to a KLRuleManager matcher
                // routine.
                return KLRuleManager.domainMatcher((KLRuleManager.MatchState) obj);
            case 13:
                return KLRuleManager.suffixMatcher((KLRuleManager.MatchState) obj);
            case 14:
                return KLRuleManager.keywordMatcher((KLRuleManager.MatchState) obj);
            case 15:
                return KLRuleManager.addFallbackMatcher((KLRuleManager.MatchState) obj);
            case 16:
                return KLRuleManager.addFallbackContainsMatcher((KLRuleManager.MatchState) obj);
            case 17:
                return KLRuleSetManager.formatByte((Byte) obj);
            case 18:
                return KLRuleSetManager.isRuleSetFile((File) obj);
            case 19:
                return KLRunManager.idToString((Long) obj);
            case 20:
                return KLRunManager.keyToString((Long) obj);
            case 21:
                return KLRunManager.udpTimeoutMessage((String) obj);
            case 22:
                return KLRunManager.trackedTcpKey((String) obj);
            // Default covers kind 23 and also any number not listed, including negatives, so an
            // out-of-range kind still expects a WeakReference.
            default:
                return KLTimerManager.isReferenceAlive((WeakReference) obj);
        }
    }
}
