/*
 * Callback taking a Uri. For a non-null Uri it passes an ActionCoroutine to w_2.w with the
 * captured scope, carrying the context, file name, MIME type, that Uri and a HarExporter for the
 * session. The variant only picks the HarExporter's third argument.
 */
package app.dashboard;

import android.content.Context;
import android.net.Uri;

import app.ui.ActionCoroutine;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import ni.w_2;

public final class UriExportLauncher implements Function1 {
    public final int variant;
    public final Context context;
    public final String fileName;
    public final String mimeType;
    public final CoroutineScope scope;
    public final ConnectionInfo session;
    public final Long sessionId;

    public UriExportLauncher(Context context, CoroutineScope scope, String fileName, String mimeType, ConnectionInfo session, Long sessionId, int variant) {
        this.variant = variant;
        this.context = context;
        this.scope = scope;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.session = session;
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.variant) {
            case 0:
                Uri uri = (Uri) p1;
                // Variant 0 builds the exporter with 0 as its third argument, and every other
                // variant builds it with 1; this is the only difference between the branches.
                HarExporter harExporter = new HarExporter(this.session, this.sessionId, 0);
                // A null Uri ends the call with Unit and starts no work.
                if (uri != null) {
                    // ActionCoroutine always gets 9 as its last argument and w_2.w always gets 3;
                    // neither value depends on the variant.
                    w_2.w(this.scope, null, null, new ActionCoroutine(this.context, this.fileName, this.mimeType, uri, harExporter, null, 9), 3);
                }
                return Unit.INSTANCE;
            default:
                Uri uri2 = (Uri) p1;
                HarExporter harExporter2 = new HarExporter(this.session, this.sessionId, 1);
                if (uri2 != null) {
                    w_2.w(this.scope, null, null, new ActionCoroutine(this.context, this.fileName, this.mimeType, uri2, harExporter2, null, 9), 3);
                }
                return Unit.INSTANCE;
        }
    }
}
