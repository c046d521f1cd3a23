/*
 * Abstract procedure whose call behaviour depends on kind: 0 passes the stored Constant to the
 * continuation, 1 tests the stored Predicate against the request context and passes the boolean
 * result, and other kinds evaluate the first argument and continue through a DispatchTask.
 * Subclasses supply matches to compare two strings.
 */
package script.expr;

import app.background.DispatchTask;

import model.Request;

import values.BoolValues;
import values.Constant;

import runtime.CallStack;

import interp.Continuation;
import interp.Environment;
import interp.Expression;
import interp.Frame;
import interp.Procedure;

import java.util.List;
import java.util.function.Predicate;

public abstract class ValueNode implements Procedure {
    public final int kind;
    public final Object arg;

    public ValueNode(final int kind, final Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void call(Environment env, List args, final Request context, CallStack frame, final Continuation c, Frame unit) {
        switch (kind) {
            case 0:
                c.accept((Constant) arg, null);
                return;
            case 1:
                c.accept(BoolValues.of(((Predicate<Request>) arg).test(context)), null);
                return;
            default:
                ((Expression) args.get(0)).evaluate(env, context, new DispatchTask(this, context, c, 1));
                return;
        }
    }

    public abstract boolean matches(String first, String second);
}
