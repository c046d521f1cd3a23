/*
 * Holds two one-argument callbacks behind ci.c_2, with each constructor setting kind and filling
 * target, data and flag for its branch. Kind 0 hands a predicate, flag, KLJQStop and output to
 * KLJQRuntime.stopOnPredicate; kind 1 hands a writer, feature name, flag and callback to
 * KLControllerServer.setFeature.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import com.CalreZa.KLNEKit.Controller.KLControlHostWriter;
import com.CalreZa.KLNEKit.Controller.KLControllerServer;

import java.io.Serializable;

public final class KLRuleControlCallback implements ci.c_2 {
	public final boolean flag;
	/**
	 * Typed Serializable so one field can carry either the KLJQStop or the feature name.
	 */
	public final Serializable data;
	public final int kind;
	public final Object target;

	public KLRuleControlCallback(ci.e_2 predicate, boolean z, KLJQStop stop) {
		this.kind = 0;
		this.target = predicate;
		this.flag = z;
		this.data = stop;
	}

	public KLRuleControlCallback(KLControlHostWriter writer, String name, boolean z) {
		this.kind = 1;
		this.target = writer;
		this.data = name;
		this.flag = z;
	}

	@Override
	public final Object invoke(Object arg) {
		switch (this.kind) {
			case 0:
				ci.e_2 predicate = (ci.e_2) this.target;
				KLJQStop outer = (KLJQStop) this.data;
				a7.p_2 out = (a7.p_2) arg;
				return KLJQRuntime.stopOnPredicate(predicate, this.flag, outer, out);
			default:
				return KLControllerServer.setFeature((KLControlHostWriter) this.target, (String) this.data, this.flag, (ci.c_2) arg);
		}
	}
}
