/*
 * Draws a button whose click runs a ScriptInvokeTask built from a profile, an index and four
 * mutable states. The task is created once and stored through the composer, and it is rebuilt only
 * when the callback, profile or index changes. $enabled decides whether the button is enabled, and
 * saveLambda supplies its content.
 */
package app.remote;

import com.CalreZa.KLNEKit.JavaScript.ScriptInvokeTask;

import ci.a_2;
import ci.c_2;
import ci.e_2;
import nh.x_2;
import r0.t3_2;
import u0.l_2;
import u0.p_2;
import u0.v0_2;

public final class StatusBlockLambda implements e_2 {
    public final Profile $config;
    public final boolean $enabled;
    public final v0_2 $hostState;
    public final Integer $index;
    public final c_2 $onToggle;
    public final v0_2 $passwordState;
    public final v0_2 $portState;
    public final v0_2 $titleState;

    public StatusBlockLambda(c_2 function1, Profile profile, Integer num, boolean z, v0_2 mutableState, v0_2 mutableState2, v0_2 mutableState3, v0_2 mutableState4) {
        this.$onToggle = function1;
        this.$config = profile;
        this.$index = num;
        this.$enabled = z;
        this.$titleState = mutableState;
        this.$hostState = mutableState2;
        this.$portState = mutableState3;
        this.$passwordState = mutableState4;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        p_2 composer = (p_2) obj;
        // Skips drawing when the low two bits of the flags equal 2 and the composer reports it can
        // skip. For example, flags 2 skip, while flags 0 draw.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.C()) {
            composer.T();
        } else {
            // Must stay paired with composer.p(false) below so the group opened here is closed
            // after the remembered value is read or written.
            composer.Z(-1273454860);
            c_2 function1 = this.$onToggle;
            Profile profile = this.$config;
            Integer num = this.$index;
            // Bitwise | rather than || makes all three f calls run, so each input is checked on
            // every pass.
            boolean changed = composer.f(function1) | composer.f(profile) | composer.f(num);
            // The click handler is remembered and only rebuilt when its inputs change.
            Object bVar = composer.N();
            // l_2.a marks an empty slot, so the task is built on the first pass even when nothing
            // has changed.
            if (changed || bVar == l_2.a) {
                // The four states are captured but are not inputs to the change check above, so
                // replacing only a state object does not rebuild the task.
                bVar = new ScriptInvokeTask(this.$onToggle, this.$config, this.$index, this.$titleState, this.$hostState, this.$portState, this.$passwordState, 2);
                composer.k0(bVar);
            }
            composer.p(false);
            // 805306368 and 506 are passed to t3_2.i as fixed integer arguments.
            t3_2.i((a_2) bVar, null, this.$enabled, null, null, null, RemoteComposables.saveLambda, composer, 805306368, 506);
        }
        return x_2.a;
    }
}
