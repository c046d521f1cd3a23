/*
 * Continuation that receives one evaluated argument, binds it under a parameter name in the
 * callee's scope, and resumes Closure.bindArgs at the next index, so strict arguments are bound
 * one at a time and in order.
 */
package script.expr;

import model.Request;

import runtime.CallStack;

import interp.Continuation;
import interp.Environment;

import java.util.List;

public final class ArgContinuation implements Continuation {
    public final Closure owner;
    public final Environment scope;
    public final String name;
    public final Continuation next;
    public final Environment callerScope;
    public final List params;
    public final Request context;
    public final CallStack frame;
    public final int index;

    public ArgContinuation(Closure owner, Environment scope, String name, Continuation next, Environment callerScope, List params, Request context, CallStack frame, int index) {
        this.owner = owner;
        this.scope = scope;
        this.name = name;
        this.next = next;
        this.callerScope = callerScope;
        this.params = params;
        this.context = context;
        this.frame = frame;
        this.index = index;
    }

    @Override
    public final void accept(Request value, CallStack callStack) {
        // The binding is defined before resuming so that the body, run after the last parameter,
        // can read it.
        scope.define(name, value);
        // The callStack passed to accept is not used; the frame captured at construction is handed
        // on, and the chain ends when bindArgs reaches params.size().
        int nextIndex = index + 1;
        owner.bindArgs(next, scope, callerScope, params, context, frame, nextIndex);
    }
}
