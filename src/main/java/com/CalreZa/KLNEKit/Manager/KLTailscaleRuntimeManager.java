/*
 * Exposes the Tailscale engine behind the policy manager's active Tailscale factory through two
 * entry points: choosing an exit node and building a status snapshot. Both look the factory up
 * again on each call, so they follow whichever factory is active at that moment. While a run is
 * active, exit-node changes go through the run manager; otherwise they go straight to the factory.
 * Snapshots are ordered, string-keyed maps of plain values, checked against the property-list
 * rules before they are returned.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineState;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleExitNodeResolution;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNetmapSnapshot;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class KLTailscaleRuntimeManager {

    public static final KLTailscaleRuntimeManager INSTANCE = new KLTailscaleRuntimeManager();

    private KLTailscaleRuntimeManager() {
    }

    /**
     * Builds the unsuccessful result used by every rejection path in selectExitNode.
     */
    private final KLTailscaleExitNodeSelectionResult failure(KLTailscaleRuntimeErrorCode code, String message) {
        return new KLTailscaleExitNodeSelectionResult(false, new KLTailscaleRuntimeError(code, message));
    }

    /**
     * Returns the map unchanged when every nested value passes isPropertyListSafe; otherwise it
     * throws, so a snapshot holding an unsupported type fails at once and never reaches the
     * caller.
     */
    private final Map<String, Object> validatedSnapshot(Map<String, ? extends Object> map) {
        if (isPropertyListSafe$KLNEKit_Kotlin(map)) {
            return (Map<String, Object>) map;
        }
        throw new IllegalStateException("Tailscale status snapshot contains a non-property-list value");
    }

    public final KLTailscaleEngine activeEngine() {
        KLTailscaleAdapterFactory factory = activeFactory();
        if (factory != null) {
            return factory.getEngine();
        }
        return null;
    }

    public final KLTailscaleAdapterFactory activeFactory() {
        return KLPolicyManager.INSTANCE.activeTailscaleFactory();
    }

    /**
     * Recursively accepts null, strings, booleans, the boxed integer and floating types, byte
     * arrays, and Lists or Maps built only from these, with string keys. Anything else yields
     * false, including Character, Set and arrays other than byte[]. Empty lists and maps pass
     * immediately.
     */
    public final boolean isPropertyListSafe$KLNEKit_Kotlin(Object obj) {
        if (obj == null || (obj instanceof String) || (obj instanceof Boolean) || (obj instanceof Byte) || (obj instanceof Short) || (obj instanceof Integer) || (obj instanceof Long) || (obj instanceof Float) || (obj instanceof Double) || (obj instanceof byte[])) {
            return true;
        }
        if (obj instanceof List) {
            Iterable iterable = (Iterable) obj;
            if ((iterable instanceof Collection) && ((Collection) iterable).isEmpty()) {
                return true;
            }
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                if (!INSTANCE.isPropertyListSafe$KLNEKit_Kotlin(it.next())) {
                    return false;
                }
            }
            return true;
        }
        if (obj instanceof Map) {
            Map map = (Map) obj;
            if (map.isEmpty()) {
                return true;
            }
            Iterator entries = map.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                // One non-string key or unsafe value rejects the whole map; for example, a map
                // keyed by Integer fails even if all its values are strings.
                if (!(key instanceof String) || !INSTANCE.isPropertyListSafe$KLNEKit_Kotlin(value)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A null, empty or whitespace-only name clears the exit node; any other name is trimmed and
     * must resolve to a target on the engine before it is applied.
     */
    public final KLTailscaleExitNodeSelectionResult selectExitNode(String name) {
        String exitNode;
        Object result;
        KLTailscaleAdapterFactory factory = activeFactory();
        if (factory == null) {
            return failure(KLTailscaleRuntimeErrorCode.NoActiveEngine, "No active Tailscale engine");
        }
        KLTailscaleEngine engine = factory.getEngine();
        // Checked before the name is resolved, so a non-running engine reports NotReady even when
        // the name is unknown.
        if (engine.getState() != KLTailscaleEngineState.Running) {
            return failure(KLTailscaleRuntimeErrorCode.NotReady, "Tailscale engine is not ready yet");
        }
        // Example: "  node-a " becomes "node-a", while "   " trims to empty and becomes null,
        // meaning no exit node.
        if (name == null || (exitNode = StringsKt.trim(name).toString()) == null || exitNode.length() <= 0) {
            exitNode = null;
        }
        if (exitNode != null && engine.resolveExitNodeTarget(exitNode) == null) {
            return failure(KLTailscaleRuntimeErrorCode.NodeNotFound, "'" + exitNode + "' is not a usable exit node");
        }
        KLRunManager runManager = KLRunManager.INSTANCE;
        // During a run, the run manager's boolean result is used directly; otherwise the factory's
        // route options are updated in place.
        if (runManager.getRunning()) {
            result = Boolean.valueOf(runManager.updateTailscaleExitNode(exitNode));
        } else {
            try {
                factory.updateRouteOptionsWithExitNode(exitNode);
                result = Boolean.TRUE;
            } catch (Throwable error) {
                // The thrown error itself is discarded; only the fact that it happened is kept.
                result = ResultKt.createFailure(error);
            }
            // Any failure while updating the idle factory counts as an unsuccessful update
            if (result instanceof Result.Failure) {
                result = Boolean.FALSE;
            }
        }
        // A false result from either path is reported as NoActiveEngine with the factory-changed
        // message, even when the idle-factory update threw.
        return ((Boolean) result).booleanValue() ? new KLTailscaleExitNodeSelectionResult(true, null) : failure(KLTailscaleRuntimeErrorCode.NoActiveEngine, "The active Tailscale factory changed during the update");
    }

    /**
     * Both branches return the same eleven top-level keys, so consumers can read any field without
     * checking for it; absent values are null, not omitted.
     */
    public final Map<String, Object> statusSnapshot() {
        KLTailscaleAdapterFactory factory = activeFactory();
        List emptyList = EmptyList.INSTANCE;
        if (factory == null) {
            // With no factory, a fixed idle snapshot is returned: node ID 0, no addresses or
            // peers, and a home DERP RTT of -1.0.
            return validatedSnapshot(MapsKt.linkedMapOf(new Pair("state", "idle"), new Pair("isReady", Boolean.FALSE), new Pair("controlServer", null), new Pair("lastError", null), new Pair("self", MapsKt.linkedMapOf(new Pair("nodeID", 0L), new Pair("addresses", emptyList), new Pair("homeDERP", null))), new Pair("exitNode", null), new Pair("exitNodeOnline", null), new Pair("homeDERPRTTMillis", Double.valueOf(-1.0d)), new Pair("natClassV4", null), new Pair("natClassV6", null), new Pair("peers", emptyList)));
        }
        KLTailscaleEngine engine = factory.getEngine();
        // The netmap snapshot can be null; the self fields below then fall back to 0, an empty
        // list or null.
        KLTailscaleNetmapSnapshot snapshot = engine.getSnapshot().get();
        Iterable nodeSummaries = engine.nodeSummaries();
        ArrayList peers = new ArrayList(CollectionsKt.collectionSizeOrDefault(nodeSummaries, 10));
        Iterator it = nodeSummaries.iterator();
        while (it.hasNext()) {
            KLTailscaleNodeSummary summary = (KLTailscaleNodeSummary) it.next();
            peers.add(MapsKt.linkedMapOf(new Pair("nodeID", summary.getNodeID()), new Pair("name", summary.getName()), new Pair("hostName", summary.getHostName()), new Pair("addresses", summary.getAddresses()), new Pair("online", summary.getOnline()), new Pair("lastSeen", summary.getLastSeen()), new Pair("offersExitNode", summary.getOffersExitNode())));
        }
        long selfNodeID = snapshot != null ? snapshot.getSelfNodeID() : 0L;
        List selfAddresses;
        if (snapshot == null || (selfAddresses = snapshot.getSelfAddresses()) == null) {
            selfAddresses = emptyList;
        }
        Number homeDERP;
        // A negative home DERP value counts as unknown and is reported as null; for example, -1
        // becomes null while 0 is kept.
        if (snapshot == null || (homeDERP = snapshot.getSelfHomeDERP()).intValue() < 0) {
            homeDERP = null;
        }
        Pair selfPair = new Pair("self", MapsKt.linkedMapOf(new Pair("nodeID", Long.valueOf(selfNodeID)), new Pair("addresses", selfAddresses), new Pair("homeDERP", homeDERP)));
        String currentExitNode = factory.getCurrentExitNode();
        // Lower-cased with the root locale, so Running becomes "running" whatever the device
        // language.
        String state = engine.getState().name().toLowerCase(Locale.ROOT);
        boolean isReady = engine.getState() == KLTailscaleEngineState.Running;
        String controlServer = engine.getControlServer();
        // Blank control server, last error and NAT class strings are all normalised to null.
        if (StringsKt.isBlank(controlServer)) {
            controlServer = null;
        }
        String lastError = engine.getLastError();
        if (lastError == null || StringsKt.isBlank(lastError)) {
            lastError = null;
        }
        KLTailscaleExitNodeResolution resolution;
        Boolean exitNodeOnline;
        // exitNodeOnline is null both when no exit node is set and when the current one no longer
        // resolves on the engine.
        if (currentExitNode != null && (resolution = engine.resolveExitNodeTarget(currentExitNode)) != null) {
            exitNodeOnline = resolution.getOnline();
        } else {
            exitNodeOnline = null;
        }
        Double homeDERPRTTMillis = engine.getHomeDERPRTTMillis();
        Pair homeDERPRTTPair = new Pair("homeDERPRTTMillis", homeDERPRTTMillis);
        String natClassV4 = engine.getNatClassV4();
        Pair natClassV4Pair = new Pair("natClassV4", (natClassV4 == null || StringsKt.isBlank(natClassV4)) ? null : natClassV4);
        String natClassV6 = engine.getNatClassV6();
        return validatedSnapshot(MapsKt.linkedMapOf(new Pair("state", state), new Pair("isReady", Boolean.valueOf(isReady)), new Pair("controlServer", controlServer), new Pair("lastError", lastError), selfPair, new Pair("exitNode", currentExitNode), new Pair("exitNodeOnline", exitNodeOnline), homeDERPRTTPair, natClassV4Pair, new Pair("natClassV6", (natClassV6 == null || StringsKt.isBlank(natClassV6)) ? null : natClassV6), new Pair("peers", peers)));
    }
}
