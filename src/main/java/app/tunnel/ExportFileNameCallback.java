/*
 * Starts a file-save request for one tunnel. invoke builds a file name from the tunnel id, a fixed
 * prefix and an extension chosen by mode, then hands that name to the launcher.
 */
package app.tunnel;

import app.text.StringFormat;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ExportFileNameCallback implements Function0 {
   public final int mode;
   public final c.l_2 launcher;
   public final TunnelInfo tunnel;

   public ExportFileNameCallback(c.l_2 launcher, TunnelInfo tunnel, int mode) {
      this.mode = mode;
      this.launcher = launcher;
      this.tunnel = tunnel;
   }

   @Override
   public Object invoke() {
      switch(this.mode) {
      case 0:
         // Mode 0 asks for a .har name and every other mode uses .csv below; the second argument
         // to launcher.b is always null.
         this.launcher.b(StringFormat.buildFileName(this.tunnel.tunnelId, "chute-tunnel-", ".har"), null);
         return Unit.INSTANCE;
      default:
         this.launcher.b(StringFormat.buildFileName(this.tunnel.tunnelId, "chute-tunnel-", ".csv"), null);
         return Unit.INSTANCE;
      }
   }
}
