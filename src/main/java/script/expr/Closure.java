/*
 * Implements a user-defined procedure made of a parameter list, a body expression and a captured
 * scope. call checks the argument count, creates a child Environment of the captured scope, and
 * declares the closure itself there under its own name and arity so the body can refer to it. It
 * then hands off to bindArgs, which walks the parameters by index, binding each either after
 * evaluating it through an ArgContinuation or as a deferred zero-parameter closure. The body runs
 * once every parameter is bound.
 */
package script.expr;

import model.Request;

import errors.StringException;

import runtime.CallStack;

import interp.Continuation;
import interp.Environment;
import interp.Expression;
import interp.Frame;
import interp.Procedure;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Closure implements Procedure {
    public final String name;
    public final List params;
    public final Expression body;
    public final Environment scope;

    public Closure(final String name, final List params, final Expression body, final Environment scope) {
        this.name = name;
        this.params = params;
        this.body = body;
        this.scope = scope;
    }

    @Override
    public final void call(Environment env, List args, final Request context, CallStack frame, final Continuation c, Frame unit) throws StringException {
        // The count is kept in an int array, so the message prints it in brackets, e.g. "f takes
        // [2] arguments; got 3".
        final int[] counts = new int[1];
        counts[0] = params.size();

        if (args.size() != counts[0]) {
            throw new StringException(name + " takes " + Arrays.toString(counts) + " arguments; " + "got " + args
                .size());
        }

        Environment local = new Environment(scope);
        local.declare(this.name, params.size(), this);

        bindArgs(c, local, env, args, context, frame, 0);
    }

    // Parameters starting with "$" are evaluated before binding; the others are bound
    // as zero-argument closures that evaluate the argument in the caller's environment.
    public final void bindArgs(Continuation c, Environment env, Environment env2, List args, Request context, CallStack frame, int index) {
        // Base case: all parameters are bound, so the body runs in the callee environment with
        // tail set to false.
        if (index == params.size()) {
            body.execute(env, context, frame, c, false);
            return;
        }

        String name = (String) params.get(index);

        if (name.startsWith("$")) {
            name = name.substring(1);
            ((Expression) args.get(index)).execute(env2, context, frame, new ArgContinuation(this, env, name, c, env2, args, context, frame, index), false);
            return;
        }

        // Non-strict parameter: a kind-0 CompositeNode pairs the argument expression with the
        // caller's environment, so calling the zero-parameter closure later evaluates the argument
        // there rather than in the callee scope.
        List noParams = Collections.emptyList();
        Expression argument = (Expression) args.get(index);
        CompositeNode thunk = new CompositeNode(0);
        thunk.arg = env2;
        thunk.body = argument;
        env.declare(name, 0, new Closure(name, noParams, thunk, env));
        // Nothing is evaluated for this parameter, so binding continues directly with the next
        // index.
        bindArgs(c, env, env2, args, context, frame, index + 1);
    }
}
