/*
 * Handles three unary expression kinds in continuation-passing style. Kind 0 runs body inside a
 * new Environment wrapping env. Kind 1 evaluates body and hands the result to a LambdaAdapter, and
 * it is printed as negation. Any other kind throws a BreakException carrying a label. Throwables
 * are rethrown unchanged via sneakyThrow.
 */
package script.expr;

import model.Request;

import callbacks.LambdaAdapter;

import errors.BreakException;

import runtime.CallStack;

import interp.Continuation;
import interp.Environment;
import interp.Expression;

public final class UnaryNode implements Expression {
    public final int kind;
    public Object body;

    public UnaryNode(final int kind) {
        this.kind = kind;
    }

    /**
     * Builds a break node of kind 2 whose body is the label name, printed as "break $label".
     */
    public UnaryNode(String name) {
        this.kind = 2;
        this.body = name;
    }

    @Override
    public final void execute(Environment env, final Request context, CallStack frame, final Continuation c, final boolean tail) {
        try {
            switch (kind) {
                case 0:
                    // Rebinding env means only this body sees the new Environment; the caller's
                    // env is left as it was.
                    env = new Environment(env);

                    ((Expression) body).execute(env, context, frame, c, tail);
                    return;
                case 1:
                    ((Expression) body).evaluate(env, context, new LambdaAdapter(context, c, 5));
                    return;
                default:
                    throw new BreakException((String) body);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return body.toString();
            case 1:
                return "-(" + body.toString() + ")";
            default:
                return "break $" + ((String) body);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
