package com.CalreZa.KLNEKit.HTTPServer;

/**
 * Tracks the single handler invocation of one HTTP session together with the bytes it retains.
 *
 * <p>The retained bytes are released exactly once, when both response settlement and the return of
 * the handler invocation have been observed.
 */
public final class KLHTTPHandlerWorkReservation {

    /**
     * Guards every field below; all state changes happen inside it.
     */
    private final Object lock = new Object();

    /**
     * Set to null when the bytes are released, which makes a second release impossible.
     */
    private KLHTTPServerResourceBudget budget;

    private long residentBytes;

    private boolean responseSettled;

    private boolean invocationStarted;

    private boolean invocationReturned;

    private boolean invocationStalled;

    private boolean finished;

    /**
     * @param budget budget that owns [residentBytes]; may be null
     * @param residentBytes bytes retained by this reservation until it is released
     */
    public KLHTTPHandlerWorkReservation(KLHTTPServerResourceBudget budget,
            long residentBytes) {
        this.budget = budget;
        this.residentBytes = residentBytes;
    }

    /**
     * Claims the single handler invocation. Only one caller can win, and only before the response
     * is settled.
     */
    public boolean beginInvocation() {
        synchronized (lock) {
            // settleResponse before any start marks the invocation returned, so a late begin is
            // refused here.
            if (finished || responseSettled || invocationStarted || invocationReturned) {
                return false;
            }
            invocationStarted = true;
            KLHTTPServerResourceBudget activeBudget = budget;
            if (activeBudget != null) {
                activeBudget.handlerInvocationDidBegin$KLNEKit_Kotlin();
            }
            return true;
        }
    }

    /**
     * Marks the handler invocation as returned. If the response was settled before, this performs
     * the single release.
     */
    public void markInvocationReturned() {
        // The release is captured under the lock but performed after it, so the budget callback
        // never runs while the lock is held.
        KLHTTPServerResourceBudget budgetToRelease = null;
        long bytesToRelease = 0L;
        synchronized (lock) {
            if (finished) {
                return;
            }
            // The budget hears didReturn only for an invocation that started, and at most once. A
            // return without a start still marks the invocation returned.
            if (!invocationReturned && invocationStarted) {
                KLHTTPServerResourceBudget activeBudget = budget;
                if (activeBudget != null) {
                    activeBudget.handlerInvocationDidReturn$KLNEKit_Kotlin(invocationStalled);
                }
            }
            invocationReturned = true;
            // Release needs both halves. Whichever of return and settlement happens second frees
            // the bytes.
            if (responseSettled) {
                finished = true;
                budgetToRelease = budget;
                bytesToRelease = residentBytes;
                budget = null;
                residentBytes = 0L;
            }
        }
        if (budgetToRelease != null) {
            budgetToRelease.releaseHandler$KLNEKit_Kotlin(bytesToRelease);
        }
    }

    /**
     * Counts a stall only for an invocation that started and has not returned after the response
     * was settled.
     */
    public void markInvocationStalledIfStillExecuting() {
        synchronized (lock) {
            // A stall can be counted at most once, and only after settlement for a started
            // invocation that is still running.
            if (finished || !responseSettled || !invocationStarted || invocationReturned ||
                    invocationStalled) {
                return;
            }
            invocationStalled = true;
            KLHTTPServerResourceBudget activeBudget = budget;
            if (activeBudget != null) {
                activeBudget.handlerInvocationDidStall$KLNEKit_Kotlin();
            }
        }
    }

    /**
     * Settles the response once. A started handler that has not returned keeps its bytes; a handler
     * that has not started is dropped and its bytes are released immediately.
     *
     * @param accountStalledIfExecuting whether a started, still running handler is counted as stalled
     * @return true if the handler had not started when the response was settled
     */
    public boolean settleResponse(boolean accountStalledIfExecuting) {
        KLHTTPServerResourceBudget budgetToRelease = null;
        long bytesToRelease = 0L;
        boolean settledByTimer;
        synchronized (lock) {
            if (finished || responseSettled) {
                return false;
            }
            responseSettled = true;
            if (!invocationStarted) {
                // A handler that never started is treated as already returned, so settlement alone
                // frees the bytes and beginInvocation fails afterwards.
                invocationReturned = true;
                settledByTimer = true;
            } else {
                settledByTimer = false;
                // The invocationStalled flag is shared with markInvocationStalledIfStillExecuting,
                // so the stall is counted once whichever path reaches it first.
                if (!invocationReturned && accountStalledIfExecuting && !invocationStalled) {
                    invocationStalled = true;
                    KLHTTPServerResourceBudget activeBudget = budget;
                    if (activeBudget != null) {
                        activeBudget.handlerInvocationDidStall$KLNEKit_Kotlin();
                    }
                }
            }
            // Reached only when the handler never started or already returned; otherwise
            // markInvocationReturned releases later.
            if (invocationReturned) {
                finished = true;
                budgetToRelease = budget;
                bytesToRelease = residentBytes;
                budget = null;
                residentBytes = 0L;
            }
        }
        if (budgetToRelease != null) {
            budgetToRelease.releaseHandler$KLNEKit_Kotlin(bytesToRelease);
        }
        // True only when settlement preempted the handler, meaning it never ran.
        return settledByTimer;
    }
}
