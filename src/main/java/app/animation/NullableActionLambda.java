/*
 * Wraps an optional Thunk as a no-argument action whose behaviour depends on branch. Branch 0 runs
 * the action only when it is non-null. Branches 1 and 2 hand it to a report manager and a TUN
 * backend and return their results. Every other branch runs it directly and returns Unit.
 */
package app.animation;

import functions.Thunk;

import com.CalreZa.KLNEKit.Manager.KLReportManager;
import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend;

import core.Unit;

// Раздел: Вынесенные лямбды без аргументов.
// Указатель invoke указывает на конкретное действие по полю {@code branch}.
public final class NullableActionLambda implements Thunk {
    public final int branch;
    public final Thunk action;

    public NullableActionLambda(int i, Thunk action) {
        this.branch = i;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (branch) {
            case 0: {
                Thunk action = this.action;
                // This is the only branch that checks for null; branches 3 and up call the action
                // directly and would throw NullPointerException on null.
                if (action != null) {
                    action.invoke();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                return KLReportManager.runWeighedResult(action);
            }
            case 2: {
                return KLLwIPTUNBackend.runAsyncTask(action);
            }
            // Branches 3 through 6 and the default case all behave the same way.
            case 3: {
                action.invoke();
                return Unit.INSTANCE;
            }
            case 4: {
                action.invoke();
                return Unit.INSTANCE;
            }
            case 5: {
                action.invoke();
                return Unit.INSTANCE;
            }
            case 6: {
                action.invoke();
                return Unit.INSTANCE;
            }
            default: {
                action.invoke();
                return Unit.INSTANCE;
            }
        }
    }
}
