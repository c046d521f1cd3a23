/*
 * Handles the result of a file picker. Given a Uri, it builds a HarExporter for the captured
 * tunnel and timestamp. It then wraps that exporter with the context, name, MIME type and Uri in a
 * task, which goes to mi.w_2.w on the captured scope. Mode only sets the exporter's mode, 0 or 1.
 */
package app.tunnel;

import android.content.Context;
import android.net.Uri;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

public final class SaveFileUriHandler implements Function1 {
   public final int mode;
   public final Context context;
   public final CoroutineScope scope;
   public final String name;
   public final String mimeType;
   public final TunnelInfo tunnel;
   public final Long timestamp;

   public SaveFileUriHandler(Context context, CoroutineScope scope, String name, String mimeType, TunnelInfo tunnel, Long timestamp, int mode) {
      this.mode = mode;
      this.context = context;
      this.scope = scope;
      this.name = name;
      this.mimeType = mimeType;
      this.tunnel = tunnel;
      this.timestamp = timestamp;
   }

   @Override
   public Object invoke(Object uriArg) {
      switch(this.mode) {
      case 0: {
         Uri uri = (Uri)uriArg;
         // The exporter is built before the null check, so it is created even when no Uri comes
         // back.
         HarExporter exporter = new HarExporter(this.tunnel, this.timestamp, 0);
         // A null Uri starts no task, and invoke still returns Unit.
         if (uri != null) {
            androidx.lifecycle.m0 task = new androidx.lifecycle.m0(this.context, this.name, this.mimeType, uri, exporter, null, 5);
            mi.w_2.w(this.scope, null, null, task, 3);
         }

         return Unit.INSTANCE;
      }
      default: {
         Uri uri = (Uri)uriArg;
         HarExporter exporter = new HarExporter(this.tunnel, this.timestamp, 1);
         if (uri != null) {
            androidx.lifecycle.m0 task = new androidx.lifecycle.m0(this.context, this.name, this.mimeType, uri, exporter, null, 5);
            mi.w_2.w(this.scope, null, null, task, 3);
         }

         return Unit.INSTANCE;
      }
      }
   }
}
