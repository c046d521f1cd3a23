package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue

/**
 * Timer delegate: while a context is draining, dispatch a retire scan to the
 * background queue. Only one scan is in flight at a time.
 */
internal class RetireScanTimerDelegate : KLTimerDelegate {
    /**
     * Runs on every tick; nothing is dispatched unless a context is draining.
     */
    override fun onSecondPassed(f: Float) {
        if (KLRunManager.drainingContext == null) return
        // Claims the flag before dispatching, so a scan slower than one tick is never started
        // twice at once.
        if (!KLRunManager.retireScanInFlight.compareAndSet(false, true)) return
    
        KLBackgroundQueue.dispatch {
            try {
                KLRunManager.retireDrainedContexts()
            } finally {
                KLRunManager.retireScanInFlight.set(false)
            }
        }
    }
}
