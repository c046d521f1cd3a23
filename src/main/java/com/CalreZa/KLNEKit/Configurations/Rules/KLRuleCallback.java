/*
 * Packs three one-argument callbacks into one ci.c_2 type, each using a target and a boolean
 * captured at construction: a KLJQRuntime stop check, a TLS option setter on a socket, or a state
 * update that depends on the flag.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import com.CalreZa.KLNEKit.Network.KLEXTLSSocket;

import app.settings.d1_2;

import nh.x_2;

import u0.v0_2;

public final class KLRuleCallback implements ci.c_2 {
	public final boolean flag;
	// Selects which callback body runs.
	public final int kind;
	public final Object target;

	public KLRuleCallback(int i, Object obj, boolean z) {
		this.kind = i;
		this.flag = z;
		this.target = obj;
	}

	/**
	 * Shortcut for the socket branch: kind is set to 1, so invoke will cast its argument to
	 * Integer.
	 */
	public KLRuleCallback(KLEXTLSSocket socket, boolean z) {
		this.kind = 1;
		this.target = socket;
		this.flag = z;
	}

	@Override
	public final Object invoke(Object arg) {
		switch (this.kind) {
			case 0:
				return KLJQRuntime.stopIfMatched(this.flag, (KLJQStop) this.target, (a7.p_2) arg);
			case 1:
				return KLEXTLSSocket.applyTlsOption((KLEXTLSSocket) this.target, this.flag, (Integer) arg);
			default:
				v0_2 state = (v0_2) this.target;
				d1_2 value = (d1_2) arg;
				// The state is only updated when the flag is set.
				if (this.flag) {
					state.setValue(value);
				}
				return x_2.a;
		}
	}
}
