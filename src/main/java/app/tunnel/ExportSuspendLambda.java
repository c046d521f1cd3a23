/*
 * Holds four small three-argument suspend lambdas in one class, told apart by mode. invoke checks
 * its two arguments by casting them to the types that mode expects. It then creates a fresh
 * instance with the same mode, bound to the given continuation, and runs its invokeSuspend at
 * once. invokeSuspend only surfaces a failed result and returns Unit.
 */
package app.tunnel;

import app.callbacks2.VpnSnapshot;
import app.chute.core.ChuteRuntimeSnapshot;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CoroutineScope;

public final class ExportSuspendLambda extends SuspendLambda implements Function3 {
   public final int mode;

   public ExportSuspendLambda(int arity, Continuation completion, int mode) {
      super(arity, completion);
      this.mode = mode;
   }

   @Override
   public final Object invoke(Object receiver, Object value, Object continuation) {
      switch(this.mode) {
      case 0: {
         // Mode 0 expects a VpnSnapshot and a runtime snapshot; any other type throws
         // ClassCastException before anything runs.
         VpnSnapshot snapshot = (VpnSnapshot)receiver;
         ChuteRuntimeSnapshot runtime = (ChuteRuntimeSnapshot)value;
         ExportSuspendLambda lambda = new ExportSuspendLambda(3, (Continuation)continuation, 0);
         lambda.invokeSuspend(Unit.INSTANCE);
         return Unit.INSTANCE;
      }
      case 1: {
         CoroutineScope scope = (CoroutineScope)receiver;
         // Modes 1 and 3 take an m1.b_2 and read its field a as a long, while mode 2 needs a
         // Number and reads it as a float.
         long offset = ((m1.b_2)value).a;
         ExportSuspendLambda lambda = new ExportSuspendLambda(3, (Continuation)continuation, 1);
         lambda.invokeSuspend(Unit.INSTANCE);
         return Unit.INSTANCE;
      }
      case 2: {
         CoroutineScope scope = (CoroutineScope)receiver;
         ((Number)value).floatValue();
         ExportSuspendLambda lambda = new ExportSuspendLambda(3, (Continuation)continuation, 2);
         lambda.invokeSuspend(Unit.INSTANCE);
         return Unit.INSTANCE;
      }
      default: {
         w.y0_2 gestureScope = (w.y0_2)receiver;
         long offset = ((m1.b_2)value).a;
         ExportSuspendLambda lambda = new ExportSuspendLambda(3, (Continuation)continuation, 3);
         lambda.invokeSuspend(Unit.INSTANCE);
         return Unit.INSTANCE;
      }
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      switch(this.mode) {
      case 0:
         // ResultKt.throwOnFailure rethrows the exception held by a failed Result. For the
         // Unit.INSTANCE that invoke passes in, it does nothing, so the call returns Unit.
         ResultKt.throwOnFailure(result);
         return Unit.INSTANCE;
      case 1:
         ResultKt.throwOnFailure(result);
         return Unit.INSTANCE;
      case 2:
         ResultKt.throwOnFailure(result);
         return Unit.INSTANCE;
      default:
         ResultKt.throwOnFailure(result);
         return Unit.INSTANCE;
      }
   }
}
