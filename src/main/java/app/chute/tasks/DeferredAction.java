/*
 * Bundles up to five captured objects with a kind code so that one class can serve as a callback
 * for three interfaces: a jq field consumer, a jq output and a future resolver. Each method casts
 * the stored slots to the types its target expects and forwards them, with the callback's own
 * argument, to a static helper. The slots hold different types for each kind, so whoever builds an
 * instance must fill them in the order the chosen branch reads them, or a ClassCastException
 * follows.
 */
package app.chute.tasks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.thisptr.jackson.jq.Output;
import net.thisptr.jackson.jq.PathOutput;
import net.thisptr.jackson.jq.Scope;
import net.thisptr.jackson.jq.Version;
import net.thisptr.jackson.jq.internal.functions.RangeFunction;
import net.thisptr.jackson.jq.internal.functions._SubImplFunction;
import net.thisptr.jackson.jq.internal.tree.FieldConstruction;
import net.thisptr.jackson.jq.internal.tree.ObjectConstruction;

import functions.Thunk;
import futures.FutureCompleter;
import futures.FutureResolver;
import json.JQValue;
import lang.Unit;

// Shared callback implementation; kind selects what emit does.
public final class DeferredAction implements
        FutureResolver,
        Output,
        FieldConstruction.FieldConsumer
{
    public final int kind;
    public final Object arg3;
    public final Object arg4;
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;

    public DeferredAction(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, int kind)
    {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

    /**
     * Ignores kind: forwards the key and the value, with all five slots, to ObjectConstruction.a.
     */
    @Override
    public void accept(String key, JQValue cachedEntry)
    {
        ObjectConstruction.a(
            (Map) this.arg0,
            (Scope) this.arg1,
            (JQValue) this.arg2,
            (PathOutput) this.arg3,
            (List) this.arg4,
            key,
            cachedEntry
        );
    }

    /**
     * Expects arg0 to be an Executor and arg1 to arg4 to be the merger component, a string, a
     * Thunk and a lifecycle object. It hands them, with the completer, to a new OperationRunnable
     * on that executor and returns Unit at once, without waiting for the runnable to run.
     */
    @Override
    public Object attachCompleter(FutureCompleter cache)
    {
        Executor backgroundExecutor =
            (Executor) this.arg0;
        ConfigComponent inputMerger =
            (ConfigComponent) this.arg1;
        String scheduleTask =
            (String) this.arg2;
        Thunk work =
            (Thunk) this.arg3;
        androidx.lifecycle.e0_2 lifecycle =
            (androidx.lifecycle.e0_2) this.arg4;

        backgroundExecutor.execute(new OperationRunnable(inputMerger, scheduleTask, work, lifecycle, cache, 0));
        
        return Unit.INSTANCE;
    }

    @Override
    public void emit(JQValue arg0)
    {
        // Kinds 1, 2 and 3 pick their own helpers, and any other value, 0 included, falls through
        // to _SubImplFunction.c.
        switch (this.kind)
        {
            case 1:
                {
JQValue in =
(JQValue) this.arg2;

RangeFunction.f(
(List) this.arg0,
(Scope) this.arg1,
in,
(PathOutput) this.arg3,
(JQValue) this.arg4,
arg0
);
return;
                }

            // Kind 2 reads its input value from arg3 and its output from arg4, while kind 1 reads
            // them from arg2 and arg3.
            case 2:
                {
JQValue in =
(JQValue) this.arg3;

RangeFunction.d(
(Version) this.arg0,
(List) this.arg1,
(Scope) this.arg2,
in,
(PathOutput) this.arg4,
arg0
);
return;
                }

            case 3:
                {
_SubImplFunction f1 =
(_SubImplFunction) this.arg0;

_SubImplFunction.a(
f1,
(Scope) this.arg1,
(PathOutput) this.arg2,
(List) this.arg3,
(List) this.arg4,
arg0
);
return;
                }

            default:
                {
JQValue in =
(JQValue) this.arg3;

_SubImplFunction impl =
(_SubImplFunction) this.arg0;

List args =
(List) this.arg1;

Scope scope =
(Scope) this.arg2;

_SubImplFunction.c(
in,
arg0,
args,
(PathOutput) this.arg4,
scope,
impl
);
return;
                }
        }
    }
}
