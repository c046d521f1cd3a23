/*
 * Counts bytes received and sent, both globally and per policy name, and turns the global totals
 * into per-tick speeds. Record calls may come from any thread and touch only atomic counters and
 * concurrent maps. On each timer tick, onSecondPassed subtracts the previous totals, stores the
 * result as one immutable Speeds pair, and posts a traffic notification for the selected endpoint
 * with raw and readable figures. restart clears everything between unregistering from and
 * re-registering with the timer, and comDictionary returns a snapshot for reporting.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class KLTrafficManager implements KLTimerDelegate {

    public static final KLTrafficManager INSTANCE;
    /**
     * Endpoint name and moving flag of the last posted update, used to suppress repeated idle
     * notifications.
     */
    private static String lastPostedServerName;
    private static boolean lastPostedWasMoving;
    /**
     * Global totals at the previous tick; they are only touched inside blocks synchronized on the
     * instance.
     */
    private static long lastRx;
    private static long lastTx;
    private static final AtomicLong rx;
    private static final AtomicLong tx;
    /**
     * Replaced as a whole and never mutated, so a reader always sees an rx/tx pair from the same
     * tick.
     */
    private static volatile Speeds speeds = new Speeds(0, 0);

    /**
     * Per-policy byte counters, created on first use and cleared only by restart.
     */
    private static final ConcurrentHashMap<String, AtomicLong> policyRx = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicLong> policyTx = new ConcurrentHashMap<>();

    public static final class Speeds {
        private final long rx;
        private final long tx;

        public Speeds(long rx, long tx) {
            this.rx = rx;
            this.tx = tx;
        }

        public final long getRx() {
            return this.rx;
        }

        public final long getTx() {
            return this.tx;
        }
    }

    static {
        INSTANCE = new KLTrafficManager();
        rx = new AtomicLong(0L);
        tx = new AtomicLong(0L);
    }

    private KLTrafficManager() {
    }

    /**
     * Fetches or creates the counter; putIfAbsent makes threads racing on a new policy share
     * whichever AtomicLong was stored first, so no bytes go to a discarded counter.
     */
    private final void addPolicyCounter(ConcurrentHashMap<String, AtomicLong> counters, String policy, long bytes) {
        AtomicLong counter = counters.get(policy);
        if (counter == null) {
            counter = new AtomicLong(0L);
            AtomicLong existing = counters.putIfAbsent(policy, counter);
            if (existing != null) {
                counter = existing;
            }
        }
        counter.addAndGet(bytes);
    }

    /**
     * Divides by 1024 until the size is below 1024 or TB is reached; plain bytes print as an exact
     * integer, larger units with one decimal. Example: 1536 gives 1.5 KB, and 1023 gives 1023 B.
     */
    private final String formatBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unitIndex = 0;
        while (true) {
            if (size < 1024.0d) {
                break;
            }
            // Caps the unit at TB, so 2 PB prints as 2048.0 TB.
            if (unitIndex >= 4) {
                break;
            }
            size /= 1024;
            unitIndex++;
        }
        if (unitIndex == 0) {
            return String.valueOf(bytes) + " " + units[unitIndex];
        }
        return String.format("%.1f %s", Arrays.copyOf(new Object[]{Double.valueOf(size), units[unitIndex]}, 2));
    }

    private final String formatSpeed(long bytes) {
        return formatBytes(bytes) + "/s";
    }

    private final long getRxSpeed() {
        return speeds.getRx();
    }

    private final long getTxSpeed() {
        return speeds.getTx();
    }

    private final void postTrafficStatusUpdate(String serverName) {
        long rxTotal = rx.get();
        long txTotal = tx.get();
        String rxSpeedText = formatSpeed(getRxSpeed());
        String txSpeedText = formatSpeed(getTxSpeed());
        String rxTotalText = formatBytes(rxTotal);
        String txTotalText = formatBytes(txTotal);
        KLNotificationCenter.INSTANCE.post("kTrafficStatusUpdate", MapsKt.mapOf(new Pair("server_name", serverName), new Pair("download_speed", Long.valueOf(getRxSpeed())), new Pair("upload_speed", Long.valueOf(getTxSpeed())), new Pair("download_total", Long.valueOf(rxTotal)), new Pair("upload_total", Long.valueOf(txTotal)), new Pair("download_speed_text", rxSpeedText), new Pair("upload_speed_text", txSpeedText), new Pair("download_total_text", rxTotalText), new Pair("upload_total_text", txTotalText), new Pair("notification_title", serverName), new Pair("notification_content", "Down " + rxSpeedText + "  Up " + txSpeedText + "  Total Down " + rxTotalText + "  Up " + txTotalText)));
    }

    /**
     * Copies the per-policy counters into plain maps under pr and pt, beside the global totals and
     * speeds; both speeds come from one Speeds read, so they match.
     */
    public final Map<String, Object> comDictionary() {
        Speeds currentSpeeds = speeds;
        LinkedHashMap rxByPolicy = new LinkedHashMap(MapsKt.mapCapacity(policyRx.size()));
        for (Map.Entry<String, AtomicLong> entry : policyRx.entrySet()) {
            rxByPolicy.put(entry.getKey(), Long.valueOf(entry.getValue().get()));
        }
        Pair rxPair = new Pair("pr", rxByPolicy);
        LinkedHashMap txByPolicy = new LinkedHashMap(MapsKt.mapCapacity(policyTx.size()));
        for (Map.Entry<String, AtomicLong> entry : policyTx.entrySet()) {
            txByPolicy.put(entry.getKey(), Long.valueOf(entry.getValue().get()));
        }
        return MapsKt.mapOf(rxPair, new Pair("pt", txByPolicy), new Pair("rx_total", Long.valueOf(rx.get())), new Pair("tx_total", Long.valueOf(tx.get())), new Pair("rx_speed", Long.valueOf(currentSpeeds.getRx())), new Pair("tx_speed", Long.valueOf(currentSpeeds.getTx())));
    }

    public final long getGlobalRx() {
        return rx.get();
    }

    public final long getGlobalRxSpeed() {
        return getRxSpeed();
    }

    public final long getGlobalTx() {
        return tx.get();
    }

    public final long getGlobalTxSpeed() {
        return getTxSpeed();
    }

    @Override
    public synchronized void onSecondPassed(float localTime) {
        long currentRx = rx.get();
        long currentTx = tx.get();
        // Speed is the byte change since the previous tick; for example, totals rising from 5000
        // to 7048 give an rx speed of 2048.
        speeds = new Speeds(currentRx - lastRx, currentTx - lastTx);
        lastRx = currentRx;
        lastTx = currentTx;
        KLAdapterFactory selectPolicyFactory = KLPolicyManager.INSTANCE.getSelectPolicyFactory();
        // With no selected policy factory or no endpoint name, the update is labelled DIRECT.
        String endpointName = selectPolicyFactory != null ? selectPolicyFactory.getEndpointName() : null;
        if (endpointName == null) {
            endpointName = "DIRECT";
        }
        // Skip repeated idle updates for the same server
        if (getRxSpeed() != 0 || getTxSpeed() != 0 || lastPostedWasMoving || !endpointName.equals(lastPostedServerName)) {
            lastPostedServerName = endpointName;
            // Posting continues while traffic moves and for exactly one tick after it stops, so
            // the final zero-speed state is shown once; an endpoint change always posts.
            lastPostedWasMoving = getRxSpeed() != 0 || getTxSpeed() != 0;
            postTrafficStatusUpdate(endpointName);
        }
    }

    /**
     * Per-policy only: hop bytes never reach the global totals, and zero or negative counts are
     * ignored.
     */
    public final void recordHopRx(long bytes, String policy) {
        if (bytes > 0 && policy != null && policy.length() != 0) {
            addPolicyCounter(policyRx, policy, bytes);
        }
    }

    public final void recordHopTx(long bytes, String policy) {
        if (bytes > 0 && policy != null && policy.length() != 0) {
            addPolicyCounter(policyTx, policy, bytes);
        }
    }

    /**
     * Adds to the global total even without a policy and, unlike the hop variant, accepts zero or
     * negative counts.
     */
    public final void recordRx(long bytes, String policy) {
        rx.addAndGet(bytes);
        if (policy != null && policy.length() != 0) {
            addPolicyCounter(policyRx, policy, bytes);
        }
    }

    public final void recordTx(long bytes, String policy) {
        tx.addAndGet(bytes);
        if (policy != null && policy.length() != 0) {
            addPolicyCounter(policyTx, policy, bytes);
        }
    }

    /**
     * Resets every counter and the posting state under the same lock onSecondPassed holds, between
     * unregistering from and re-registering with the timer.
     */
    public final void restart() {
        KLTimerManager timerManager = KLTimerManager.INSTANCE;
        timerManager.unregister(this);
        synchronized (this) {
            rx.set(0L);
            tx.set(0L);
            lastRx = 0L;
            lastTx = 0L;
            speeds = new Speeds(0L, 0L);
            lastPostedServerName = null;
            lastPostedWasMoving = false;
            policyRx.clear();
            policyTx.clear();
        }
        timerManager.register(this);
    }

    /**
     * Returns -1 for a null, empty or never-recorded policy, which callers can tell apart from a
     * counter at 0.
     */
    public final long rx(String policy) {
        AtomicLong counter;
        if (policy == null || policy.length() == 0 || (counter = policyRx.get(policy)) == null) {
            return -1L;
        }
        return counter.get();
    }

    public final void stop() {
        KLTimerManager.INSTANCE.unregister(this);
    }

    public final long tx(String policy) {
        AtomicLong counter;
        if (policy == null || policy.length() == 0 || (counter = policyTx.get(policy)) == null) {
            return -1L;
        }
        return counter.get();
    }
}
