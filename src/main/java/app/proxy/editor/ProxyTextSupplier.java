/*
 * Creates the starting state for one text field of a proxy entry draft, with kind choosing the
 * field: 0 regex, 1 dataType, 2 body, 3 path, 4 statusCode, and any other value headers. Each call
 * returns a fresh holder from ComposerUtils.mutableStateOf. A null draft or a null field always
 * starts as the empty string, never as null.
 */
package app.proxy.editor;

import di.Function0;
import app.editor.KLNEProxyEntry;
import u0.ComposerUtils;

public final class ProxyTextSupplier implements Function0 {
    public final int kind;
    public final KLNEProxyEntry draft;

    public ProxyTextSupplier(KLNEProxyEntry kLNEProxyEntry, int i) {
        this.kind = i;
        this.draft = kLNEProxyEntry;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                KLNEProxyEntry kLNEProxyEntry = this.draft;
                String str = "";
                // The field is read only when the draft exists. A null draft keeps the initial
                // empty string, and a null regex is reset to it, so regex "a.*" yields "a.*".
                if (kLNEProxyEntry != null && (str = kLNEProxyEntry.regex) == null) {
                    str = "";
                }
                return ComposerUtils.mutableStateOf(str);
            // The later cases do a null-safe read and then replace null with the empty string,
            // which gives the same outcome as case 0.
            case 1:
                KLNEProxyEntry kLNEProxyEntry2 = this.draft;
                String dataType = kLNEProxyEntry2 != null ? kLNEProxyEntry2.dataType : null;
                if (dataType == null) {
                    dataType = "";
                }
                return ComposerUtils.mutableStateOf(dataType);
            case 2:
                KLNEProxyEntry kLNEProxyEntry3 = this.draft;
                String body = kLNEProxyEntry3 != null ? kLNEProxyEntry3.body : null;
                if (body == null) {
                    body = "";
                }
                return ComposerUtils.mutableStateOf(body);
            case 3:
                KLNEProxyEntry kLNEProxyEntry4 = this.draft;
                String path = kLNEProxyEntry4 != null ? kLNEProxyEntry4.path : null;
                if (path == null) {
                    path = "";
                }
                return ComposerUtils.mutableStateOf(path);
            case 4:
                KLNEProxyEntry kLNEProxyEntry5 = this.draft;
                String statusCode = kLNEProxyEntry5 != null ? kLNEProxyEntry5.statusCode : null;
                if (statusCode == null) {
                    statusCode = "";
                }
                return ComposerUtils.mutableStateOf(statusCode);
            // Every kind outside 0 to 4, negatives included, lands here and reads headers.
            default:
                KLNEProxyEntry kLNEProxyEntry6 = this.draft;
                String headers = kLNEProxyEntry6 != null ? kLNEProxyEntry6.headers : null;
                if (headers == null) {
                    headers = "";
                }
                return ComposerUtils.mutableStateOf(headers);
        }
    }
}
