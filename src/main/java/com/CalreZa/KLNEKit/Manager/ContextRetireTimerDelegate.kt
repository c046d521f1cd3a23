package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue

/**
 * A [KLTimerDelegate] that drives the retire-drained-generations scan from the
 * one-second timer.
 *
 * The scan itself runs on `KLBackgroundQueue`, and `retireScanInFlight` keeps at
 * most one scan pending there at a time.
 */
class ContextRetireTimerDelegate : KLTimerDelegate {
    override fun onSecondPassed(seconds: Float) {
        // Nothing to do while no context is draining.
        if (KLRunManager.drainingContext == null) return
        if (!KLRunManager.retireScanInFlight.compareAndSet(false, true)) {
            // A scan is already queued or running from an earlier tick.
            return
        }
        KLBackgroundQueue.dispatch {
            try {
                KLRunManager.retireDrainedContexts()
            } finally {
                KLRunManager.retireScanInFlight.set(false)
            }
        }
    }
}
