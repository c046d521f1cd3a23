/*
 * Suspend lambda that runs one operation against a short-lived KLTailscaleAdapterFactory built
 * from the two stored strings: kind 0 calls logout on its engine and any other kind reads
 * diagnosticsSnapshot. invoke goes through create, which makes a fresh copy and stores the scope
 * argument in it, and then runs invokeSuspend on that copy. The outcome, either a value or a
 * captured Throwable, is returned wrapped in a new l_2 instead of being thrown.
 */
package app.ui;

import app.ui3.ThemeAttrs;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory;
import di.Function2;
import ni.CoroutineScope;
import oh.Unit;
import oh.l_2;
import app.coroutines.Continuation;
import uh.CoroutineSingletons;
import vh.SuspendLambda;

public final class TailscaleCoroutine extends SuspendLambda implements Function2 {
    public final int kind;
    public final String authKey;
    public final String hostName;
    /**
     * Set by create on each new copy, not by the constructor, so an instance made directly through
     * the constructor leaves it null.
     */
    public Object scope;

    public TailscaleCoroutine(String str, String str2, Continuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.authKey = str;
        this.hostName = str2;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                TailscaleCoroutine tailscaleCoroutine = new TailscaleCoroutine(this.authKey, this.hostName, continuation, 0);
                tailscaleCoroutine.scope = obj;
                return tailscaleCoroutine;
            default:
                TailscaleCoroutine tailscaleCoroutine2 = new TailscaleCoroutine(this.authKey, this.hostName, continuation, 1);
                tailscaleCoroutine2.scope = obj;
                return tailscaleCoroutine2;
        }
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (i) {
            case 0:
                return ((TailscaleCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.a);
            default:
                return ((TailscaleCoroutine) create(coroutineScope, continuation)).invokeSuspend(Unit.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object result;
        switch (this.kind) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(obj);
                CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                String str = this.authKey;
                String str2 = this.hostName;
                try {
                    // The factory is created inside the outer try, so a failure in its constructor
                    // is also captured as a failure result rather than thrown.
                    KLTailscaleAdapterFactory kLTailscaleAdapterFactory = new KLTailscaleAdapterFactory(str, str2, null, null, null, null, 56, null);
                    try {
                        kLTailscaleAdapterFactory.getEngine().logout();
                    } finally {
                        kLTailscaleAdapterFactory.teardown();
                    }
                    result = Unit.a;
                } catch (Throwable th) {
                    result = ThemeAttrs.toFailure(th);
                }
                return new l_2(result);
            default:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(obj);
                CoroutineScope coroutineScope2 = (CoroutineScope) this.scope;
                String str3 = this.authKey;
                String str4 = this.hostName;
                try {
                    KLTailscaleAdapterFactory kLTailscaleAdapterFactory2 = new KLTailscaleAdapterFactory(str3, str4, null, null, null, null, 56, null);
                    try {
                        // On success the snapshot object itself becomes the result, whereas kind 0
                        // yields Unit.a; a null snapshot is wrapped as it is.
                        result = kLTailscaleAdapterFactory2.getEngine().diagnosticsSnapshot();
                    } finally {
                        kLTailscaleAdapterFactory2.teardown();
                    }
                } catch (Throwable th2) {
                    result = ThemeAttrs.toFailure(th2);
                }
                return new l_2(result);
        }
    }
}
