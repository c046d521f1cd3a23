/*
 * Binds a one-argument callback to a connection, so that it can run later as a no-argument
 * function that passes that connection in.
 */
package app.tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CallbackInvoker implements Function0 {
   public final int mode;
   public final Function1 callback;
   public final ConnectionRecord connection;

   public CallbackInvoker(Function1 callback, ConnectionRecord connection, int mode) {
      this.mode = mode;
      this.callback = callback;
      this.connection = connection;
   }

   @Override
   public Object invoke() {
      switch(this.mode) {
      case 0:
         Function1 callback = this.callback;
         // In mode 0 a null callback means nothing runs, and invoke still returns Unit.
         if (callback != null) {
            callback.invoke(this.connection);
         }

         return Unit.INSTANCE;
      default:
         // Every other mode calls the callback directly, so a null callback here throws
         // NullPointerException.
         this.callback.invoke(this.connection);
         return Unit.INSTANCE;
      }
   }
}
