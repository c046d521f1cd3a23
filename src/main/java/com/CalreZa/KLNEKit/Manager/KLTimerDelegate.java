/*
 * Per-tick timer callback; KLTrafficManager implements it to compute speeds.
 */
package com.CalreZa.KLNEKit.Manager;

public interface KLTimerDelegate {
    void onSecondPassed(float localTime);
}
