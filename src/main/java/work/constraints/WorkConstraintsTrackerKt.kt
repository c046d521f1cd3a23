/*
 * Holds the tracker's log tag and starts tracking one work spec through ni.w_2.w on a context
 * built from dispatcher.
 */
package work.constraints

import androidx.work.Logger

val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")

fun dk.g2.launchTracking(
    workSpec: j6.o_2,
    dispatcher: ni.r_2,
    listener: f6.f_2
): ni.m1_2 = ni.w_2.w(
    ni.w_2.c(dispatcher),
    null, null, a6.u_2(this, workSpec, listener, null, 15), 3
)
