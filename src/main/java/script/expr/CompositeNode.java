/*
 * Evaluates several kinds of expression node in continuation-passing style, delivering results to
 * the given Continuation rather than returning them. body and arg are untyped slots whose meaning
 * depends on kind, so each branch casts them to what that kind expects. Any Throwable raised in
 * execute is rethrown unchanged through sneakyThrow, letting checked exceptions leave a method
 * that declares none. toString renders kinds 1 to 4 back into a source-like form.
 */
package script.expr;

import model.Request;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps;

import callbacks.ClauseCall;

import errors.FormattedException;

import ast.Clause;

import util.HashUtils;

import runtime.CallStack;

import interp.Binding;
import interp.Continuation;
import interp.Environment;
import interp.Expression;
import interp.Frame;
import interp.Procedure;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Expression node whose kind selects its behaviour: 0 runs the body in a stored environment,
 * 1 is if/elif/else, 2 a formatting operator, 3 try/catch, any other a variable reference.
 */
public class CompositeNode implements Expression {
    public final int kind;

    public Object body, arg;

    public CompositeNode(final int kind) {
        this.kind = kind;
    }

    /**
     * General constructor: the caller picks the kind and fills both slots.
     */
    public CompositeNode(Object body, int n, Object arg) {
        this.kind = n;
        this.body = body;
        this.arg = arg;
    }

    /**
     * Formatting-operator node: arg holds the operator name without its '@', and body holds the
     * Frame later passed to the formatter.
     */
    public CompositeNode(final String name, Frame body) {
        this.kind = 2;
        this.arg = name;
        this.body = body;
    }

    @Override
    public final void execute(Environment env, final Request context, CallStack frame, final Continuation c, final boolean tail) {
        try {
            switch (kind) {
                case 0:
                    ((Expression) body).execute((Environment) arg, context, frame, c, tail);
                    return;
                case 1:
                    ArrayList<Clause> clauses = (ArrayList<Clause>) arg;
                    // Only the first clause's condition is evaluated here; ClauseCall is given
                    // this node, that clause, the whole clause list and the continuation.
                    final Clause clause = clauses.get(0);
                    ((Expression) clause.condition).evaluate(env, context, new ClauseCall(this, clause, env, context, frame, c, clauses));
                    return;
                case 2:
                    String name = (String) arg;
                    name = '@' + name;

                    // The arity-qualified name is tried first: for arg "csv" the lookups are
                    // "@csv/0" and then "@csv".
                    Procedure formatter = env.findFunction(name + "/0");
                    if (formatter == null) {
                        formatter = env.findFunction(name);
                    }

                    if (formatter == null) {
                        throw new FormattedException(HashUtils.join("Formatting operator @", (String) arg, " does not exist"));
                    }

                    // The formatter gets an empty argument list, and the Frame held in body goes
                    // in the final parameter.
                    formatter.call(env, Collections.emptyList(), context, frame, c, (Frame) body);
                    return;
                case 3:
                    try {
                        // execute() declares no checked exceptions; this lets the handler below catch one
                        if (false) {
                            throw (FormattedException) null;
                        }
                        ((Expression) body).execute(env, context, frame, c, tail);
                    }
                    catch (FormattedException error) {
                        // Only FormattedException is caught. The handler runs with the error's
                        // value as context and a null CallStack, and when there is no handler the
                        // error is dropped and c is never called.
                        Expression handler = (Expression) arg;
                        if (handler != null)
                            handler.execute(env, error.toValue(), null, c, tail);
                    }
                    return;
                default:
                // default comes before case 4, so any kind other than 0 to 3 is treated as a
                // variable reference.
                case 4:
                    String prefix = (String) body;
                    String name2 = (String) arg;
                    Binding decl;
                    // A prefixed reference resolves only when prefix and name are equal; otherwise
                    // it is reported as undefined, with both parts in the message.
                    if (prefix != null) {
                        Request found = (prefix.equals(name2)) ? env.findValue(name2) : null;
                        if (found == null)
                            throw new FormattedException(StringOps.concat("$", prefix, "::", name2, " is not defined"));

                        c.accept(found, null);
                    } else if ((decl = env.findBinding((String) arg)) != null) {
                        c.accept(decl.value, null);
                    } else {
                        Request found = env.findValue(name2);
                        if (found == null)
                            throw new FormattedException(HashUtils.join("$", name2, " is not defined"));

                        c.accept(found, null);
                    }
            }
        } catch (Throwable thrown) {
            // The original Throwable propagates as it is, without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                StringBuilder builder = new StringBuilder();
                @SuppressWarnings("unchecked") ArrayList<Clause> clauses = (ArrayList<Clause>) arg;
                String word = "if";
                // Produces e.g. "if c1 then b1 elif c2 then b2 else e end": the first clause gets
                // "if", later ones "elif", and body is printed as the else part.
                for (Clause clause : clauses) {
                    builder.append(word);
                    builder.append(" ");
                    builder.append(clause.condition != null ? clause.condition : "null");
                    builder.append(" then ");
                    builder.append(clause.body != null ? clause.body : "null");
                    builder.append(" ");
                    word = "elif";
                }
                builder.append("else ");
                builder.append(body != null ? body : "null");
                builder.append(" end");
                return builder.toString();
            case 2:
                return "@" + arg;
            case 3:
                // The catch part is printed only when a handler is set.
                if ((Expression) arg != null)
                    return String.format("(try (%s) catch (%s))", (Expression) body, (Expression) arg);

                return String.format("(try (%s))", (Expression) body);
            case 4:
                // Prints $name, or $prefix::name when a prefix is set.
                StringBuilder sb = new StringBuilder("$");
                if (body != null)
                    sb.append(((String) body)).append("::");

                return sb.append((String) arg).toString();
            default:
                return super.toString();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
